package com.galrelor.domain.apiModels;

import com.galrelor.domain.checkout.PaymentModel;

/**
 * Body of a purchase of one pricing option with one payment.
 */
public class CheckoutModel {
    /**
     * Keys end in upper-case "ID", unlike the "Id" of other bodies; keep the spelling.
     */
    public int SeriesID;
    public int UserID;
    public PaymentModel Payment;
}
