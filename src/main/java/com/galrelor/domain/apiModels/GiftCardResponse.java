package com.galrelor.domain.apiModels;

/**
 * Balance of a gift card.
 */
public class GiftCardResponse {
    public String GiftCardNumber;
    /**
     * The value left on the card named by GiftCardNumber.
     */
    public double Balance;
}
