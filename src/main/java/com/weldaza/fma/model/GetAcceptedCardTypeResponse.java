/*
 * Response listing the card type names the studio accepts, as plain strings; toString adds the
 * base response's text after the list.
 */
package com.weldaza.fma.model;

import java.util.List;

public class GetAcceptedCardTypeResponse extends BaseMindBodyResponse {
    private List<String> cards;

    public List<String> getCards() {
        return cards;
    }

    public void setCards(List<String> cards) {
        this.cards = cards;
    }

    @Override
    public String toString() {
        return "GetAcceptedCardTypeResponse [cards=" + cards + ", " + super.toString() + "]";
    }
}
