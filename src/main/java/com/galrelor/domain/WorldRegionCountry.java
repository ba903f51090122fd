package com.galrelor.domain;

import com.google.gson.annotations.SerializedName;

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
}
