package com.weldaza.fma.model;

import com.weldaza.fma.R;

import java.util.List;
import java.util.Locale;

public class AddOrUpdateAppointmentsResponse extends BaseMindBodyResponse {
    private Appointment appointment;
    private List<String> appointmentMessages;

    public Appointment getAppointment() {
        return appointment;
    }

    public void setAppointment(Appointment appointment) {
        this.appointment = appointment;
    }

    public void setAppointmentMessages(List<String> appointmentMessages) {
        this.appointmentMessages = appointmentMessages;
    }

    /**
     * The appointment's messages, one per line, or the response message when there are none.
     */
    public String getErrorString() {
        // Null and empty lists both fall back to the response message.
        if (appointmentMessages != null && !appointmentMessages.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (String message : appointmentMessages) {
                // The newline goes only between messages, so "A" and "B" give "A\nB" with none at
                // the end.
                if (sb.length() > 0) {
                    sb.append('\n');
                }
                sb.append(message);
            }
            return sb.toString();
        }
        return getMessage();
    }

    /**
     * A failed booking is a missing payment when the server speaks of payments or services, an
     * invalid time when it speaks of the time or scheduling, and the default booking error
     * otherwise.
     */
    @Override
    public int getHumanizedMessageResource() {
        if (isSuccess()) {
            // A success is never mapped here; the base resource is returned.
            return super.getHumanizedMessageResource();
        }
        String error = getErrorString();
        // Lower-cased with Locale.US so matching does not depend on the device locale, for example
        // the Turkish dotless "i".
        String text = error != null ? error.toLowerCase(Locale.US) : "";
        // Payment words are checked first, so a message naming both a service and a time counts as
        // a missing payment.
        if (text.contains("payment") || text.contains("service")) {
            return R.string.appointment_no_payment;
        } else if (text.contains("time") || text.contains("scheduling")) {
            return R.string.appointment_invalid_time;
        }
        return R.string.appointment_error_default;
    }

    @Override
    public String toString() {
        return "AddOrUpdateAppointmentsResponse [appointment=" + appointment + ", appointmentMessages="
                + appointmentMessages + ", " + super.toString() + "]";
    }
}
