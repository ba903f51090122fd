package com.galrelor.domain.pos.payments;

/**
 * A payment method applied to the cart, with the amount taken from it.
 */
public class CartPaymentItem {
    public String Id;
    public PaymentMethod PaymentMethod;
    public PaymentConsumption Consumption;

    public static class PaymentConsumption {
        /**
         * The part of the cart total this payment method covers.
         */
        public double Amount;
    }
}
