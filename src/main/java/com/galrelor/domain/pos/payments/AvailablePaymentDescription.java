/*
 * Decides whether a payment method's card type is allowed by this description's limitations. Both
 * overloads look for a credit-card "Contains" limitation and compare the method's true card type
 * against its values, ignoring case. The overload that takes a location also lets an exchange card
 * through only when that location approves exchange.
 */
package com.galrelor.domain.pos.payments;

import com.galrelor.domain.Location;
import com.galrelor.domain.checkout.CreditCardType;

public class AvailablePaymentDescription {
    public static final String TYPE_CREDIT_CARD = "CreditCard";
    public static final String TYPE_GIFT_CARD = "GiftCard";
    public static final String TYPE_EXCHANGE_CARD = "ExchangeCard";

    /**
     * AvailablePaymentsForCart matches this, ignoring case, against the payment type passed to its
     * add and set methods.
     */
    public String PaymentType;
    public PaymentLimitation[] Limitations;
    public PaymentMethod[] ExistingPaymentMethods;

    public boolean isCardAccepted(PaymentMethod pm) {
        // Stays false when there are no limitations, no method, no credit-card "Contains" entry or
        // no matching value.
        boolean result = false;

        if (Limitations != null && pm!=null) {
            for (PaymentLimitation pl : Limitations) {
                if(pl.PaymentType.equalsIgnoreCase("CreditCard")) {
                    if(pl.Type.equalsIgnoreCase("Contains")) {
                        for (String s : pl.Values) {
                            // getCardType(true) gives the stored card type even for exchange
                            // cards, so an exchange card is judged by its underlying brand here.
                            if(pm.getCardType(true).equalsIgnoreCase(s)) {
                                return true;
                            }
                        }
                        // only the first credit card "Contains" limitation is checked
                        break;
                    }
                }
            }
        }

        return result;
    }

    public boolean isCardAccepted(PaymentMethod pm, Location loc) {
        boolean result = false;

        if (Limitations != null && pm!=null) {
            for (PaymentLimitation pl : Limitations) {
                if(pl.PaymentType.equalsIgnoreCase("CreditCard")) {
                    if(pl.Type.equalsIgnoreCase("Contains")) {
                        for (String s : pl.Values) {
                            if(pm.getCardType(true).equalsIgnoreCase(s)) {

                                result = true;

                                // The plain getCardType() returns the exchange name for exchange
                                // cards, so this detects them; e.g. an exchange card stored as
                                // "Visa", with "Visa" in the values, is accepted only if
                                // loc.isExchangeApproved() is true.
                                if(pm.getCardType().equalsIgnoreCase(CreditCardType.EXCHANGE.getName())) {
                                    result = loc.isExchangeApproved();
                                }


                                return result;
                            }
                        }
                        // only the first credit card "Contains" limitation is checked
                        break;
                    }
                }
            }
        }

        return result;
    }
}
