package com.weldaza.fma.util;

/**
 * Credit card number checks.
 */
public class CreditCardHelper {

    /**
     * Luhn (mod 10) check of a card number. Only digits are accepted: null, empty or any other
     * character fails.
     */
    public static boolean luhnTest(String number) {
        if (number == null || number.isEmpty()) {
            return false;
        }
        int sum = 0;
        // The rightmost digit is not doubled; every second digit from the right is.
        boolean doubleIt = false;
        for (int i = number.length() - 1; i >= 0; i--) {
            char c = number.charAt(i);
            if (c < '0' || c > '9') {
                return false;
            }
            int digit = c - '0';
            if (doubleIt) {
                digit *= 2;
                if (digit > 9) {
                    // Subtracting 9 equals adding the product's digits, e.g. 7 × 2 = 14 gives 1 +
                    // 4 = 5.
                    digit -= 9;
                }
            }
            sum += digit;
            doubleIt = !doubleIt;
        }
        return sum % 10 == 0;
    }
}
