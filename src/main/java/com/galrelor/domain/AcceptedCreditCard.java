package com.galrelor.domain;

/**
 * A card type and whether the studio accepts it.
 */
public class AcceptedCreditCard {
    public final String CardType;
    public final boolean Accepted;

    public AcceptedCreditCard(String cardType, boolean accepted) {
        CardType = cardType;
        Accepted = accepted;
    }
}
