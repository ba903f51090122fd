/*
 * Holds a card's details for one payment and exposes a few of them through getters; there are no
 * setters or constructor arguments, so field values can only arrive by reflection, such as Gson
 * reading JSON.
 */
package com.galrelor.domain.checkout;

import com.google.gson.annotations.SerializedName;

/**
 * A card entered for one payment, with the amount to charge to it.
 */
public class CreditCard {

    /**
     * Each SerializedName key is the JSON name Gson uses, so renaming a Java field leaves the wire
     * format unchanged.
     */
    @SerializedName("CardNumber")
    private String cardNumber;

    @SerializedName("ExpirationMonth")
    private int expirationMonth;

    @SerializedName("ExpirationYear")
    private int expirationYear;

    @SerializedName("CVV")
    private String cvv;

    @SerializedName("BillingName")
    private String billingName;

    @SerializedName("AmountToCharge")
    private double amountToCharge;

    public String getCardNumber() {
        return cardNumber;
    }

    public int getExpirationMonth() {
        return expirationMonth;
    }

    public int getExpirationYear() {
        return expirationYear;
    }

    public double getAmountToCharge() {
        return amountToCharge;
    }
}
