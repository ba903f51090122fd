/*
 * Holds a gift card filled through setters; of its fields, only number and amount can be read
 * back.
 */
package com.galrelor.domain.dataModels;

/**
 * A gift card of the user: its number, balance and the amount to take from it for a payment.
 */
public class GiftCard {
    private String number;
    private String name;
    /**
     * Boxed Double, so an unknown balance can stay null.
     */
    private Double balance;
    /**
     * Primitive, so the amount to take reads 0 until it is set.
     */
    private double amount;
    private int userId;
    private int siteID;
    private String imageUrl;
    private String businessName;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setBalance(Double balance) {
        this.balance = balance;
    }

    public double getAmount() {
        return amount;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void setSiteID(int siteID) {
        this.siteID = siteID;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setBusinessName(String businessName) {
        this.businessName = businessName;
    }
}
