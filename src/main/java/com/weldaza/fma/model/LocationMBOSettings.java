/*
 * A serializable bean of settings for the selected location: two flags, a locale string, a
 * currency switch held as an Integer, and two country codes. The flags are primitive and read
 * false until set, and the other fields read null until set.
 */
package com.weldaza.fma.model;

import java.io.Serializable;

/**
 * Settings of the selected location read from the studio database.
 */
public class LocationMBOSettings implements Serializable {
    /**
     * Kept fixed so that stored copies keep loading after fields change.
     */
    private static final long serialVersionUID = 153524241738094L;

    private boolean apptDirectConfirm;
    private boolean subsInRed;
    /**
     * A locale given as a plain string; nothing here parses or checks it.
     */
    private String studioLocale;
    /**
     * Kept as a boxed Integer rather than a flag, so it is null when unset. Its values are not
     * interpreted in this class.
     */
    private Integer useRegionCurrency;
    private String locationCountryCode;
    private String studioCountryCode;

    /**
     * Primitive boolean, so an unset value reads false with no way to tell it from a real false.
     */
    public boolean getApptDirectConfirm() {
        return apptDirectConfirm;
    }

    public void setApptDirectConfirm(boolean apptDirectConfirm) {
        this.apptDirectConfirm = apptDirectConfirm;
    }

    public boolean getSubsInRed() {
        return subsInRed;
    }

    public void setSubsInRed(boolean subsInRed) {
        this.subsInRed = subsInRed;
    }

    public String getStudioLocale() {
        return studioLocale;
    }

    public void setStudioLocale(String studioLocale) {
        this.studioLocale = studioLocale;
    }

    public Integer getUseRegionCurrency() {
        return useRegionCurrency;
    }

    public void setUseRegionCurrency(Integer useRegionCurrency) {
        this.useRegionCurrency = useRegionCurrency;
    }

    public String getLocationCountryCode() {
        return locationCountryCode;
    }

    public void setLocationCountryCode(String locationCountryCode) {
        this.locationCountryCode = locationCountryCode;
    }

    public String getStudioCountryCode() {
        return studioCountryCode;
    }

    public void setStudioCountryCode(String studioCountryCode) {
        this.studioCountryCode = studioCountryCode;
    }
}
