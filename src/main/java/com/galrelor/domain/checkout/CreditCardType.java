package com.galrelor.domain.checkout;

/**
 * Card types. The name of each is the card type string of the payment APIs; upper-cased it gives the
 * constant (for example "MasterCard" and MASTERCARD). AMEX_LONG is the long name of American Express
 * used in billing records.
 */
public enum CreditCardType {
    VISA("Visa"),
    MASTERCARD("MasterCard"),
    AMEX("Amex"),
    AMEX_LONG("American Express"),
    DISCOVER("Discover"),
    EXCHANGE("Exchange"),
    UNKNOWN("Unknown");

    /**
     * getName() returns this string, not the Enum name() of the constant, for example "Amex" for
     * AMEX.
     */
    private final String name;

    CreditCardType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
