package com.galrelor.domain;

import com.google.gson.annotations.SerializedName;

/**
 * A pricing option (series) that pays for classes or appointments.
 */
public class PricingOption {

    @SerializedName("Id")
    private int id;

    @SerializedName("Name")
    private String name;

    @SerializedName("Price")
    private double price;

    @SerializedName("Count")
    private int count;

    /**
     * Only the id is exposed. Name, price and count stay as read from JSON.
     */
    public int getId() {
        return id;
    }
}
