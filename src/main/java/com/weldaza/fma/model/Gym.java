/*
 * A serializable bean for one gym the user can choose, holding a string id, a boxed studio id, the
 * studio name, and its country and state. Each field is null until set, and nothing here checks or
 * links the values.
 */
package com.weldaza.fma.model;

import java.io.Serializable;

/**
 * One location (gym) the user can pick. Several gyms may share a studio id.
 */
public class Gym implements Serializable {
    /**
     * Kept fixed so that stored copies still load after fields change. A different number makes
     * older stored objects fail to deserialize.
     */
    private static final long serialVersionUID = 422480119838264L;

    private String id;
    /**
     * Boxed, so it may be null. Unboxing it before it is set throws NullPointerException.
     */
    private Integer studioID;
    private String studio;
    private String country;
    private String state;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Integer getStudioID() {
        return studioID;
    }

    public void setStudioID(Integer studioID) {
        this.studioID = studioID;
    }

    public String getStudio() {
        return studio;
    }

    public void setStudio(String studio) {
        this.studio = studio;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }
}
