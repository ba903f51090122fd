/*
 * Response holding a list of Location objects; the list is null until set, and toString prints it
 * followed by the base response's text.
 */
package com.weldaza.fma.model;

import java.util.List;

public class GetLocationsResponse extends BaseMindBodyResponse {
    private List<Location> locations;

    public List<Location> getLocations() {
        return locations;
    }

    public void setLocations(List<Location> locations) {
        this.locations = locations;
    }

    @Override
    public String toString() {
        return "GetLocationsResponse [locations=" + locations + ", " + super.toString() + "]";
    }
}
