/*
 * Sorts payment methods into lists through the add methods; each list is created once and never
 * replaced.
 */
package com.galrelor.domain.dataModels;

import com.galrelor.domain.pos.payments.PaymentMethod;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's payment methods split into exchange cards, other credit cards and gift cards.
 */
public class SimplePaymentMethodsWrapper {
    private final List<PaymentMethod> exchangeCards = new ArrayList<>();
    private final List<PaymentMethod> creditCards = new ArrayList<>();
    private final List<GiftCard> giftCards = new ArrayList<>();

    public void addExchangeCard(PaymentMethod paymentMethod) {
        exchangeCards.add(paymentMethod);
    }

    public void addCreditCard(PaymentMethod paymentMethod) {
        creditCards.add(paymentMethod);
    }

    /**
     * Returns the live list rather than a copy, so changes made through it change this wrapper;
     * there is no add method for gift cards.
     */
    public List<GiftCard> getGiftCards() {
        return giftCards;
    }
}
