/*
 * Runs PaymentUtils on payment descriptions, card numbers and saved payment methods decoded from
 * JSON by SafeGson. Each test feeds in one shape of server data and checks which entries are
 * picked, how a card type is named, and how a card or method is turned into an identifier that can
 * be matched against a billing item.
 */
package com.galrelor.connect.utils;

import com.galrelor.dexus.util.util.SafeGson;
import com.galrelor.domain.AcceptedCreditCard;
import com.galrelor.domain.BillingInfoItem;
import com.galrelor.domain.checkout.CreditCard;
import com.galrelor.domain.pos.payments.AvailablePaymentsForCart;
import com.galrelor.domain.pos.payments.PaymentMethod;

import org.junit.Test;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PaymentUtilsTest {

    /**
     * Builds the cart's payment options from the JSON shape used by AvailablePaymentsForCart.
     */
    private static AvailablePaymentsForCart payments(String json) {
        return SafeGson.fromJson(json, AvailablePaymentsForCart.class);
    }

    @Test
    public void acceptedCardsComeFromTheFirstContainsLimitation() {
        // The Excludes entry comes first and a second Contains entry comes last; only the first
        // Contains entry's two values become accepted cards, kept in their listed order.
        AvailablePaymentsForCart available = payments("{\"AvailablePaymentDescriptions\":[{\"PaymentType\":\"creditcard\",\"Limitations\":["
                + "{\"Type\":\"Excludes\",\"PaymentType\":\"CreditCard\",\"Values\":[\"Discover\"]},"
                + "{\"Type\":\"Contains\",\"PaymentType\":\"CreditCard\",\"Values\":[\"Visa\",\"Amex\"]},"
                + "{\"Type\":\"Contains\",\"PaymentType\":\"CreditCard\",\"Values\":[\"MasterCard\"]}]}]}");

        AcceptedCreditCard[] accepted = PaymentUtils.getAcceptedCreditCards(available);

        assertEquals(2, accepted.length);
        assertEquals("Visa", accepted[0].CardType);
        assertEquals("Amex", accepted[1].CardType);
    }

    @Test
    public void paymentMethodsOfAMissingTypeAreEmpty() {
        AvailablePaymentsForCart available = payments("{\"AvailablePaymentDescriptions\":[{\"PaymentType\":\"GiftCard\",\"ExistingPaymentMethods\":[{\"Type\":\"GiftCard\"}]}]}");

        assertEquals(1, PaymentUtils.getGiftCardPaymentMethods(available).length);
        // No credit card description is present, so the lookup gives an empty array rather than
        // null.
        assertEquals(0, PaymentUtils.getCreditCardPaymentMethods(available).length);
    }

    @Test
    public void cardTypeIsReadFromTheNumber() {
        // Dashes in the number are ignored and the flag picks the long or short spelling of the
        // same type; a number that differs from the first only in its last digit reads as Unknown,
        // so more than the prefix decides the type.
        assertEquals("Visa", PaymentUtils.getCardType("4111-1111-1111-1111", true));
        assertEquals("American Express", PaymentUtils.getCardType("378282246310005", true));
        assertEquals("Amex", PaymentUtils.getCardType("378282246310005", false));
        assertEquals("Unknown", PaymentUtils.getCardType("4111111111111112", true));
    }

    @Test
    public void enteredCardBecomesBillingItemWithTypeAndLastFour() {
        CreditCard card = SafeGson.fromJson("{\"CardNumber\":\"5555555555554444\",\"ExpirationMonth\":7,\"ExpirationYear\":2030}", CreditCard.class);

        BillingInfoItem item = PaymentUtils.convertToBillingInfoItem(card);

        assertEquals("MasterCard", item.getCardType());
        // The identifier is the last four digits, an underscore and the lowercased card type.
        assertEquals("4444_mastercard", item.getUniqueIdentifier());
    }

    @Test
    public void exchangeCardTakesTheExchangeNameAndMatchesItsBillingItem() {
        // ExchangeCard True in the SecurePayment template makes the type string Workplace, while
        // the balance is read from the separate Balance template.
        PaymentMethod method = SafeGson.fromJson("{\"Type\":\"CreditCard\",\"Templates\":["
                + "{\"Name\":\"SecurePayment\",\"Metadata\":[{\"Key\":\"ExchangeCard\",\"Value\":\"True\"},"
                + "{\"Key\":\"CardType\",\"Value\":\"Visa\"},{\"Key\":\"CardLastFour\",\"Value\":\"1234\"}]},"
                + "{\"Name\":\"Balance\",\"Metadata\":[{\"Key\":\"Balance\",\"Value\":\"25.5\"}]}]}", PaymentMethod.class);
        BillingInfoItem item = SafeGson.fromJson("{\"CardType\":\"Exchange\",\"CardLastFour\":\"1234\"}", BillingInfoItem.class);

        assertEquals("Workplace", PaymentUtils.getCardTypeString(method));
        assertEquals(25.5, method.getBalance(), 0.001);
        // A billing item of type Exchange with the same last four gets the same identifier as the
        // method, although the method's metadata names a different card type.
        assertEquals(method.getUniqueIdentifier(), item.getUniqueIdentifier());
    }

    @Test
    public void cardOfAPastYearIsExpired() {
        int year = Calendar.getInstance().get(Calendar.YEAR);
        // Expiry is judged against the current year: December of last year is expired, January of
        // next year is not, and unparseable fields give false instead of an exception.
        assertTrue(PaymentUtils.isExpired("12", String.valueOf(year - 1)));
        assertFalse(PaymentUtils.isExpired("1", String.valueOf(year + 1)));
        assertFalse(PaymentUtils.isExpired("x", "y"));
    }
}
