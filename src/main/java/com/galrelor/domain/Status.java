package com.galrelor.domain;

import com.google.gson.annotations.SerializedName;

/**
 * Booking status of a class for the user, by id (for example 1 bookable, 2 booked, 13 on the
 * waitlist) with its text.
 */
public class Status {

    @SerializedName("Id")
    private int id;

    @SerializedName("Status")
    private String status;

    /**
     * Gson creates instances through this constructor. The other one builds a status without a
     * reply.
     */
    public Status() {
    }

    public Status(int id, String status) {
        this.id = id;
        this.status = status;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
