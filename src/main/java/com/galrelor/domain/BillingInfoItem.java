package com.galrelor.domain;

import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.Locale;

/**
 * A card stored for the user. Balance, last update and locale are filled on the device (for
 * exchange cards) and are not sent.
 */
public class BillingInfoItem {

    @SerializedName("Id")
    private long id;

    @SerializedName("CardType")
    private String cardType;

    @SerializedName("CardLastFour")
    private String cardLastFour;

    @SerializedName("ExpirationMonth")
    private String expirationMonth;

    @SerializedName("ExpirationYear")
    private String expirationYear;

    @SerializedName("BillingName")
    private String billingName;

    @SerializedName("StreetAddress")
    private String streetAddress;

    @SerializedName("City")
    private String city;

    @SerializedName("State")
    private String state;

    @SerializedName("Country")
    private String country;

    @SerializedName("PostalCode")
    private String postalcode;

    @SerializedName("AmountToCharge")
    private double amountToCharge;

    private transient Double balance;
    private transient Date lastUpdated;
    private transient Locale locale;

    public long getId() {
        return id;
    }

    public String getCardType() {
        return cardType;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public String getCardLastFour() {
        return cardLastFour;
    }

    public void setCardLastFour(String cardLastFour) {
        this.cardLastFour = cardLastFour;
    }

    public void setExpirationMonth(String expirationMonth) {
        this.expirationMonth = expirationMonth;
    }

    public void setExpirationYear(String expirationYear) {
        this.expirationYear = expirationYear;
    }

    public void setBillingName(String billingName) {
        this.billingName = billingName;
    }

    public void setStreetAddress(String streetAddress) {
        this.streetAddress = streetAddress;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setPostalcode(String postalcode) {
        this.postalcode = postalcode;
    }

    public double getAmountToCharge() {
        return amountToCharge;
    }

    public void setBalance(Double balance) {
        this.balance = balance;
    }

    public void setLastUpdated(Date lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    /**
     * Last four digits and card type, lower-cased ("1234_visa"), the same key as a credit card
     * PaymentMethod's unique identifier.
     */
    public String getUniqueIdentifier() {
        return (cardLastFour + "_" + cardType).toLowerCase();
    }
}
