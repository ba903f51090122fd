/*
 * Response wrapping one LocationMBOSettings object for a location; the field is null until set,
 * and toString prints it, then the base response's text.
 */
package com.weldaza.fma.model;

public class GetLocationMBOSettingsResponse extends BaseMindBodyResponse {
    private LocationMBOSettings locationSettings;

    public LocationMBOSettings getLocationSettings() {
        return locationSettings;
    }

    public void setLocationSettings(LocationMBOSettings locationSettings) {
        this.locationSettings = locationSettings;
    }

    @Override
    public String toString() {
        return "GetLocationMBOSettingsResponse [locationSettings=" + locationSettings + ", " + super.toString() + "]";
    }
}
