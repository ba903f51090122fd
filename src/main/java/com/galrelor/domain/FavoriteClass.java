package com.galrelor.domain;

import com.google.gson.annotations.SerializedName;

/**
 * A class as listed for a location, which may belong to a studio of another region.
 */
public class FavoriteClass extends ClassTypeObject {

    /**
     * Set only from JSON, since there is no setter.
     */
    @SerializedName("IsCrossRegional")
    private boolean crossRegional;

    public boolean isCrossRegional() {
        return crossRegional;
    }

    /**
     * A cross-regional class's booking status depends on the user's payment at the other studio;
     * a payment status that carries a status replaces the class's.
     */
    public void updateClassStatusWithPaymentStatus(ClassPaymentStatus paymentStatus) {
        // With no payment status, or none inside it, the class keeps its own status. The status
        // object is shared, not copied.
        if (paymentStatus != null && paymentStatus.Status != null) {
            setStatus(paymentStatus.Status);
        }
    }
}
