package com.galrelor.domain;

import com.google.gson.annotations.SerializedName;

/**
 * A country for the create-account screen's list, with its id, code and name.
 */
public class WorldRegionCountry {

    @SerializedName("Id")
    private int id;

    @SerializedName("Code")
    private String code;

    @SerializedName("Name")
    private String name;

    public int getId() {
        return id;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    /** The name, as the create-account screen's country list shows each entry. */
    @Override
    public String toString() {
        return name;
    }
}
