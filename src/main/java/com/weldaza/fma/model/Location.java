/*
 * A serializable bean for one studio location, holding a numeric id, a site id, a name, two
 * address lines and map coordinates. Every field is boxed and null until set, so a location
 * without coordinates reads null latitude and longitude rather than 0.
 */
package com.weldaza.fma.model;

import java.io.Serializable;

/**
 * A studio location.
 */
public class Location implements Serializable {
    /**
     * Kept fixed so that stored copies keep loading. Changing it makes them fail to deserialize.
     */
    private static final long serialVersionUID = 123388104075117L;

    private Integer id;
    private Integer siteId;
    private String name;
    private String address;
    private String address2;
    /**
     * Boxed Double. Check both coordinates for null before unboxing them, since unboxing null
     * throws NullPointerException.
     */
    private Double latitude;
    private Double longitude;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getSiteId() {
        return siteId;
    }

    public void setSiteId(Integer siteId) {
        this.siteId = siteId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getAddress2() {
        return address2;
    }

    public void setAddress2(String address2) {
        this.address2 = address2;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }
}
