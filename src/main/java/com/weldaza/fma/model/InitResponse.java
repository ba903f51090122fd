package com.weldaza.fma.model;

import java.util.ArrayList;

/**
 * The gyms the user is connected to, and what that means for the start screen.
 */
public class InitResponse {

    /**
     * Set apart from gyms; nothing here keeps it matching the list size, e.g. HAS_EXACTLY_A_GYM
     * with one gym.
     */
    public enum Status {
        NO_GYMS_AVAILABLE,
        HAS_EXACTLY_A_GYM,
        HAS_MANY_GYMS
    }

    private ArrayList<Gym> gyms;
    private Status status;

    public ArrayList<Gym> getGyms() {
        return gyms;
    }

    public void setGyms(ArrayList<Gym> gyms) {
        this.gyms = gyms;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    @Override
    public String toString() {
        return "InitResponse [gyms=" + gyms + ", status=" + status + "]";
    }
}
