package com.galrelor.domain;

import com.galrelor.connect.utils.DomainObjectUtils;
import com.google.gson.annotations.SerializedName;

import java.util.Locale;

/**
 * A studio location. Id is the master (Connect) location id, SiteLocationId the location's id
 * within its studio (site).
 */
public class Location {

    /**
     * Id and SiteLocationId are different numbers. Anything that needs the location within its
     * studio must use SiteLocationId.
     */
    @SerializedName("Id")
    private int id;

    @SerializedName("SiteId")
    private int siteId;

    @SerializedName("SiteLocationId")
    private int siteLocationId;

    @SerializedName("Name")
    private String name;

    @SerializedName("StudioName")
    private String studioName;

    @SerializedName("StudioImageUrl")
    private String studioImageUrl;

    /**
     * Language and country, for example "en-US".
     */
    @SerializedName("Locale")
    private String locale;

    @SerializedName("ExchangeApproved")
    private boolean exchangeApproved;

    public void setId(int id) {
        this.id = id;
    }

    public int getSiteId() {
        return siteId;
    }

    public void setSiteId(int siteId) {
        this.siteId = siteId;
    }

    public int getSiteLocationId() {
        return siteLocationId;
    }

    public void setSiteLocationId(int siteLocationId) {
        this.siteLocationId = siteLocationId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setStudioName(String studioName) {
        this.studioName = studioName;
    }

    public String getStudioImageUrl() {
        return studioImageUrl;
    }

    /**
     * The location's locale, used for its prices; the device's locale when the location has none.
     */
    public Locale getLocale() {
        // Locale.getDefault is read on each call, so a location without a locale follows later
        // changes to the device's locale.
        return locale != null ? DomainObjectUtils.toLocale(locale) : Locale.getDefault();
    }

    public boolean isExchangeApproved() {
        return exchangeApproved;
    }
}
