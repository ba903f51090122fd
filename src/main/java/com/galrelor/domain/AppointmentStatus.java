package com.galrelor.domain;

import com.google.gson.annotations.SerializedName;

/**
 * One status of an appointment visit, by code (for example 0 cancelled, 4 confirmed).
 */
public class AppointmentStatus {

    @SerializedName("StatusCodeId")
    private int statusCodeId;

    @SerializedName("StatusMessage")
    private String statusMessage;

    public int getStatusCodeId() {
        return statusCodeId;
    }

    public String getStatusMessage() {
        return statusMessage;
    }
}
