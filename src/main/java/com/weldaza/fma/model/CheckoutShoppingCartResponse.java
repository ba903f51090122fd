package com.weldaza.fma.model;

import com.weldaza.fma.R;

import java.util.Locale;

public class CheckoutShoppingCartResponse extends BaseMindBodyResponse {
    /**
     * Primitive, so a missing value reads as 0, the same as a covered cart.
     */
    private double pennyDiff;

    /**
     * 0 when the payments covered the cart; otherwise the cart total the server computed, which
     * the checkout is sent again with.
     */
    public double getPennyDiff() {
        return pennyDiff;
    }

    public void setPennyDiff(double pennyDiff) {
        this.pennyDiff = pennyDiff;
    }

    /**
     * A failed checkout that names the card number is shown as an invalid card number.
     */
    @Override
    public int getHumanizedMessageResource() {
        String message = getMessage();
        // Only failures are checked for the card-number text; anything else falls back to the base
        // resource.
        if (!isSuccess() && message != null && message.toLowerCase(Locale.US).contains("card number")) {
            return R.string.checkout_cc_number_invalid;
        }
        return super.getHumanizedMessageResource();
    }

    @Override
    public String toString() {
        return "CheckoutShoppingCartResponse [pennyDiff=" + pennyDiff + ", " + super.toString() + "]";
    }
}
