package com.galrelor.domain.pos.payments;

/**
 * A rule on the payments a cart accepts, for example Type "Contains", PaymentType "CreditCard" and
 * the accepted card types as Values.
 */
public class PaymentLimitation {
    public String Type;
    public String PaymentType;
    /**
     * For a Contains rule, the accepted values, for example card type names.
     */
    public String[] Values;
}
