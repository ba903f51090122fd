/*
 * Filled through setters and serialized by Gson under the API's key names.
 */
package com.galrelor.domain.checkout;

import com.google.gson.annotations.SerializedName;

/**
 * Purchase of one pricing option paid with several payments.
 */
public class SplitCheckoutModel {

    @SerializedName("SeriesID")
    private int seriesID;

    @SerializedName("UserID")
    private int userID;

    @SerializedName("Payments")
    private PaymentModel[] payments;

    public void setSeriesID(int seriesID) {
        this.seriesID = seriesID;
    }

    public void setUserID(int userID) {
        this.userID = userID;
    }

    /**
     * Keeps the array it is given rather than a copy, so later changes to that array show up in
     * this model.
     */
    public void setPayments(PaymentModel[] payments) {
        this.payments = payments;
    }
}
