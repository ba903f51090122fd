/*
 * Holds the status string and error list of a Perkville reply, with two checks that compare the
 * status to its constants ignoring case.
 */
package com.weldaza.fma.model;

import java.util.List;

/**
 * Outcome of a Perkville call: its status ("success" or "failure") and the errors it reported.
 */
public class PKVBaseResponse {
    public static final String STATUS_SUCCESS = "success";
    public static final String STATUS_FAILURE = "failure";

    private String status;
    private List<PKVErrorCode> errors;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * The constant comes first, so a null status gives false instead of throwing; "SUCCESS" counts
     * too.
     */
    public boolean isSuccess() {
        return STATUS_SUCCESS.equalsIgnoreCase(status);
    }

    /**
     * A status that is neither value, or null, makes both checks false.
     */
    public boolean isFailure() {
        return STATUS_FAILURE.equalsIgnoreCase(status);
    }

    public List<PKVErrorCode> getErrors() {
        return errors;
    }

    public void setErrors(List<PKVErrorCode> errors) {
        this.errors = errors;
    }

    @Override
    public String toString() {
        return "status=" + status + ", errors=" + errors;
    }
}
