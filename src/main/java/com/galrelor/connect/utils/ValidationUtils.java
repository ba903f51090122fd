package com.galrelor.connect.utils;

import com.galrelor.domain.checkout.CreditCardType;

public class ValidationUtils {

    /**
     * Tells the card type of a number from its prefix and length, after a Luhn check of its digits.
     * A number that fails the check, or matches no known type, gives UNKNOWN.
     *
     * @param translate when true an American Express card is reported with its long billing name
     *                  (AMEX_LONG), otherwise as AMEX
     */
    public static CreditCardType checkCardNumber(String number, boolean translate) {
        if (number == null || !number.matches("[0-9]{12,19}") || !passesLuhnCheck(number)) {
            return CreditCardType.UNKNOWN;
        }

        int length = number.length();
        int prefix2 = Integer.parseInt(number.substring(0, 2));
        int prefix4 = Integer.parseInt(number.substring(0, 4));
        int prefix6 = Integer.parseInt(number.substring(0, 6));

        if (number.startsWith("4") && (length == 13 || length == 16 || length == 19)) {
            return CreditCardType.VISA;
        }
        if (((prefix2 >= 51 && prefix2 <= 55) || (prefix4 >= 2221 && prefix4 <= 2720)) && length == 16) {
            return CreditCardType.MASTERCARD;
        }
        if ((prefix2 == 34 || prefix2 == 37) && length == 15) {
            return translate ? CreditCardType.AMEX_LONG : CreditCardType.AMEX;
        }
        if ((prefix4 == 6011 || prefix2 == 65 || (prefix4 / 10 >= 644 && prefix4 / 10 <= 649)
                || (prefix6 >= 622126 && prefix6 <= 622925)) && (length == 16 || length == 19)) {
            return CreditCardType.DISCOVER;
        }
        return CreditCardType.UNKNOWN;
    }

    private static boolean passesLuhnCheck(String number) {
        int sum = 0;
        boolean doubleDigit = false;
        for (int i = number.length() - 1; i >= 0; i--) {
            int digit = number.charAt(i) - '0';
            if (doubleDigit) {
                digit *= 2;
                if (digit > 9) {
                    digit -= 9;
                }
            }
            sum += digit;
            doubleDigit = !doubleDigit;
        }
        return sum % 10 == 0;
    }
}
