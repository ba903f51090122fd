package com.galrelor.domain.apiModels;

import com.galrelor.domain.PricingOption;

/**
 * How an appointment can be paid: whether payment is needed and the pricing options that cover it.
 */
public class AppointmentPaymentOption {
    /**
     * When false, the appointment can be booked without buying a pricing option.
     */
    public boolean PaymentRequired;
    public PricingOption[] PricingOptions;
}
