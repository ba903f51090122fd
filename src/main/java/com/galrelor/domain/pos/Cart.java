package com.galrelor.domain.pos;

import com.galrelor.connect.utils.PaymentUtils;
import com.galrelor.domain.pos.payments.CartPaymentItem;

import java.util.Date;
import java.util.List;

/**
 * Plain data holder for a point-of-sale cart; every field is public and any array may be null, so
 * the helpers below guard for that before iterating.
 */
public class Cart {
    public Date Created;
    public Date Modified;
    public String Id;
    public Object EndUser;
    public Object Owner;
    public CartItem[] Items;
    public CartState State;
    public Date CartExpiration;
    public CartLocation Location;
    public CartItemTax[] Taxes;
    public CartTotal Totals;
    public CartPaymentItem[] Payments;
    public int OrderId;

    /**
     * Check if this cart has any payment data applied to it.
     *
     * @return true if the cart has payments applied to it, false otherwise.
     */
    public boolean hasPaymentItems() {
        return Payments != null && Payments.length > 0;
    }

    /**
     * Check if this cart has any payment data applied to it with the credit card payment type.
     *
     * @return true if the cart has credit card payments applied to it, false otherwise.
     */
    public boolean hasCCPaymentItems() {
        // A null or empty Payments array yields false; each listed payment is assumed to carry a
        // non-null PaymentMethod.
        if (Payments != null && Payments.length > 0) {
            for (CartPaymentItem payment : Payments) {
                if (payment.PaymentMethod.isCreditCard()) return true;
            }
        }

        return false;
    }

    /**
     * Get number of credit card payment items in this cart
     *
     * @return the number of credit card payment items in this cart.
     */
    public int getNumberOfCCPaymentItems() {
        int numCCs = 0;

        // Counts every credit card payment rather than stopping at the first, so two cards give 2.
        if (Payments != null && Payments.length > 0) {
            for (CartPaymentItem payment : Payments) {
                if (payment.PaymentMethod.isCreditCard()) numCCs++;
            }
        }

        return numCCs;
    }

    /**
     * This method returns the total amount of balance applied to the current cart
     * across all gift cards.
     *
     * @return the total balance applied across all gift cards
     */
    public double getTotalAppliedGiftCardBalance() {
        return getTotalBalanceForPaymentType("GiftCard");
    }

    /**
     * This method returns the total amount of balance applied
     * to the current cart for the specific payment type.
     *
     * @param paymentType the payment type to search for in the cart.
     * @return the total amount of balance applied
     * to the current cart for the specific payment type.
     */
    public double getTotalBalanceForPaymentType(String paymentType) {
        // Sums in whole cents so that repeated double additions do not drift, e.g. 10.10 + 20.20
        // adds 1010 + 2020 = 3030 and returns 30.30.
        int intTotal = 0;

        List<CartPaymentItem> gcItems = PaymentUtils.getCartPaymentsByType(this, paymentType);

        for (CartPaymentItem item : gcItems) {
            // Payments without a Consumption have nothing applied yet and are skipped rather than
            // counted as zero.
            if (item.Consumption != null) {
                // The cast truncates whatever the rounded cent value holds after two decimals, and
                // a total beyond the int range would overflow.
                intTotal += (int) PaymentUtils.round(item.Consumption.Amount * 100.0, 2);
            }
        }

        return PaymentUtils.round((double) intTotal / 100.0, 2);
    }

    /**
     * This method returns the total amount of balance applied to the current cart
     * across all credit cards.
     *
     * @return the total balance applied across all credit cards
     */
    public double getTotalAppliedCreditCardBalance() {
        return getTotalBalanceForPaymentType("CreditCard");
    }

    /**
     * This mthod returns the total amount of balance available from gift cards.
     *
     * @return the total amount of balance available from gift cards.
     */
    public double getTotalAvailableGiftCardBalance() {
        // Same whole-cent summation as getTotalBalanceForPaymentType, but over each card's
        // remaining balance instead of the amount consumed.
        int intTotal = 0;

        List<CartPaymentItem> gcItems = PaymentUtils.getCartPaymentsByType(this, "GiftCard");

        for (CartPaymentItem item : gcItems) {
            if (item.PaymentMethod != null && item.PaymentMethod.getBalance() != null) {
                intTotal += (int) PaymentUtils.round(item.PaymentMethod.getBalance().doubleValue() * 100.0, 2);
            }
        }

        return PaymentUtils.round((double) intTotal / 100.0, 2);
    }

    /**
     * Check if this cart has any payment data applied to it with the gift card payment type.
     *
     * @return true if the cart has gift card payments applied to it, false otherwise.
     */
    public boolean hasGCPaymentItems() {
        return PaymentUtils.getCartPaymentsByType(this, "GiftCard").size() > 0;
    }

    /**
     * Check if the payment items provided on the cart are more than or equal to the
     * amount needed to pay.
     *
     * @return true if the amount to pay is less than or equal to 0, false otherwise.
     */
    public boolean hasSufficientPayment() {
        // Zero or a negative amount counts as sufficient, so overpayment also passes.
        return getAmountToPay() <= 0;
    }

    /**
     * Get the amount the cart needs to be paid.
     *
     * @return the amount the cart needs to be paid.
     */
    public double getAmountToPay() {
        if (hasPaymentItems()) {
            double paymentTotal = 0.0;

            for (CartPaymentItem item : Payments) {
                // Like getTotalBalanceForPaymentType, payments without a Consumption have nothing
                // applied yet and are skipped.
                if (item.Consumption != null) paymentTotal += item.Consumption.Amount;
            }

            // Rounded after subtracting so that a sum such as 0.1 + 0.2 does not leave a tiny
            // remainder that fails the <= 0 check.
            return PaymentUtils.round(getCartTotal() - paymentTotal);
        }

        return getCartTotal();
    }

    /**
     * Get the cart total from all of the items in the cart.
     *
     * @return the cart total from all of the items in the cart.
     */
    public double getCartTotal() {
        double total = 0.0;

        if (Items != null && Items.length > 0) {
            for (CartItem item : Items) {
                total += item.getTotal();
            }
        }

        return PaymentUtils.round(total);
    }

    /**
     * Search for a payment item on the cart with a matching token.
     *
     * @param token the token to search for.
     * @return the payment item that matches the token if found, null otherwise.
     */
    public CartPaymentItem findPaymentItem(String token) {
        if (Payments != null) {
            for (CartPaymentItem item : Payments) {
                // Compares from the stored token's side, so a null argument matches nothing
                // instead of matching a payment whose token is null.
                if (item.PaymentMethod.getToken() != null && item.PaymentMethod.getToken().equals(token)) {
                    return item;
                }
            }
        }

        return null;
    }
}
