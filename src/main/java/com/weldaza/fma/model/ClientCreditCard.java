/*
 * Carries one stored payment card as eight independent text fields, written through setters and
 * read back unchanged. No field is checked, parsed or required, so any of them may be null. The
 * class is serializable, and every field is a String, so the whole card serializes without extra
 * handling.
 */
package com.weldaza.fma.model;

import java.io.Serializable;

/**
 * The credit card stored on a client. Expiry month and year are kept as text, as the server
 * sends them.
 */
public class ClientCreditCard implements Serializable {
    /**
     * Fixed stream version id; changing it makes card objects serialized under the old value fail
     * to deserialize with an InvalidClassException.
     */
    private static final long serialVersionUID = 192540940725883L;

    private String cardType;
    private String lastFour;
    /**
     * Month and year stay text, so a caller that compares expiry dates has to parse them first.
     */
    private String expMonth;
    private String expYear;
    private String cardHolder;
    private String address;
    private String city;
    private String postalCode;

    public String getCardType() {
        return cardType;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public String getLastFour() {
        return lastFour;
    }

    public void setLastFour(String lastFour) {
        this.lastFour = lastFour;
    }

    public String getExpMonth() {
        return expMonth;
    }

    public void setExpMonth(String expMonth) {
        this.expMonth = expMonth;
    }

    public String getExpYear() {
        return expYear;
    }

    public void setExpYear(String expYear) {
        this.expYear = expYear;
    }

    public String getCardHolder() {
        return cardHolder;
    }

    public void setCardHolder(String cardHolder) {
        this.cardHolder = cardHolder;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }
}
