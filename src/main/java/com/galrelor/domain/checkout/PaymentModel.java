/*
 * Filled only through setters and written by Gson under the API's key names; userPaymentType
 * decides which of the other fields describe the payment.
 */
package com.galrelor.domain.checkout;

import com.google.gson.annotations.SerializedName;

/**
 * One payment of a checkout: UserPaymentType 0 is a card (stored, by billing info id, or entered),
 * 1 a gift card.
 */
public class PaymentModel {

    @SerializedName("UserPaymentType")
    private int userPaymentType;

    @SerializedName("GiftCardNumber")
    private String giftCardNumber;

    @SerializedName("Amount")
    private double amount;

    /**
     * Primitive long and double fields are always written, 0 when never set. Under Gson's default
     * settings, a null giftCardNumber or creditCard is left out of the JSON instead.
     */
    @SerializedName("UserBillingInfoId")
    private long userBillingInfoId;

    @SerializedName("CreditCard")
    private CreditCard creditCard;

    public void setUserPaymentType(int userPaymentType) {
        this.userPaymentType = userPaymentType;
    }

    public void setGiftCardNumber(String giftCardNumber) {
        this.giftCardNumber = giftCardNumber;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public void setUserBillingInfoId(long userBillingInfoId) {
        this.userBillingInfoId = userBillingInfoId;
    }

    public void setCreditCard(CreditCard creditCard) {
        this.creditCard = creditCard;
    }
}
