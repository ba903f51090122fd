package com.galrelor.domain.pos.payments;

/**
 * A card entered by the user, sent to be stored for the cart; the billing keys match those of the
 * payment method's CreditCard template.
 */
public class CreditCardInfo {
    public String CardNumber;
    /**
     * Month and year are strings here, unlike the int fields of the checkout CreditCard.
     */
    public String ExpirationMonth;
    public String ExpirationYear;
    public String CVV;
    public String BillingName;
    public String StreetAddress;
    public String City;
    public String StateCode;
    public String PostalCode;
    public String CountryCode;
}
