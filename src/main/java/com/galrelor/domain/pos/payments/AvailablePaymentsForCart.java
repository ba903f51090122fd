/*
 * Keeps the cart's payment options grouped by payment type in an array of descriptions that grows
 * as needed. addPaymentMethods appends to, and setPaymentMethods replaces, the methods of the
 * first description whose type matches, ignoring case. Either one creates the array when it is
 * null, and adds a new description through addDescription when no type matches. The grouped
 * methods are then read back to total gift-card balances and to attach billing info item ids to
 * credit cards by unique identifier.
 */
package com.galrelor.domain.pos.payments;

import com.galrelor.connect.utils.PaymentUtils;
import com.galrelor.domain.BillingInfoItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AvailablePaymentsForCart {
    public AvailablePaymentDescription[] AvailablePaymentDescriptions;
    public int MaximumPaymentsForCart;

    public void addPaymentMethods(List<PaymentMethod> listPaymentMethod, String paymentType) {

        //create a default new payment description if one doesn't exist already
        if (this.AvailablePaymentDescriptions == null) {
            // Seeding the array with an empty description of this type lets the loop below find
            // it, so the first call fills that entry instead of adding a second one.
            this.AvailablePaymentDescriptions = new AvailablePaymentDescription[]{new AvailablePaymentDescription()};
            this.AvailablePaymentDescriptions[0].PaymentType = paymentType;
        }

        //append to the description matching the payment type
        for (AvailablePaymentDescription ap : this.AvailablePaymentDescriptions) {
            if (ap.PaymentType.equalsIgnoreCase(paymentType)) {

                // Existing methods come first, then the new ones; e.g. two existing and three new
                // give an array of five. Duplicates are kept.
                List<PaymentMethod> list = new ArrayList<>();
                if (ap.ExistingPaymentMethods != null) {
                    Collections.addAll(list, ap.ExistingPaymentMethods);
                }
                list.addAll(listPaymentMethod);

                ap.ExistingPaymentMethods = list.toArray(new PaymentMethod[list.size()]);
                return;
            }
        }

        // Only reached when the array exists and no description has this payment type.
        addDescription(listPaymentMethod, paymentType);
    }

    public void setPaymentMethods(List<PaymentMethod> listPaymentMethod, String paymentType) {

        //create a default new payment description if one doesn't exist already
        if (this.AvailablePaymentDescriptions == null) {
            this.AvailablePaymentDescriptions = new AvailablePaymentDescription[]{new AvailablePaymentDescription()};
            this.AvailablePaymentDescriptions[0].PaymentType = paymentType;
        }

        //replace the methods of the description matching the payment type
        for (AvailablePaymentDescription ap : this.AvailablePaymentDescriptions) {
            if (ap.PaymentType.equalsIgnoreCase(paymentType)) {
                // Replaces rather than merges; an empty list leaves the description with an empty
                // array.
                ap.ExistingPaymentMethods = listPaymentMethod.toArray(new PaymentMethod[listPaymentMethod.size()]);
                return;
            }
        }

        addDescription(listPaymentMethod, paymentType);
    }

    private void addDescription(List<PaymentMethod> listPaymentMethod, String paymentType) {

        //create the payment description
        AvailablePaymentDescription description = new AvailablePaymentDescription();
        description.PaymentType = paymentType;
        description.ExistingPaymentMethods = listPaymentMethod.toArray(new PaymentMethod[listPaymentMethod.size()]);

        //add the description in the full list
        AvailablePaymentDescription[] newArray = new AvailablePaymentDescription[AvailablePaymentDescriptions.length + 1];
        System.arraycopy(AvailablePaymentDescriptions, 0, newArray, 0, AvailablePaymentDescriptions.length);
        newArray[AvailablePaymentDescriptions.length] = description;
        AvailablePaymentDescriptions = newArray;
    }

    public double getTotalGCBalance() {
        double result = 0;

        PaymentMethod[] paymentMethods = PaymentUtils.getGiftCardPaymentMethods(this);
        for (PaymentMethod pm : paymentMethods) {
            // Each balance is a Double unboxed into the running sum, and PaymentUtils.round is
            // applied once to the total.
            result += pm.getBalance();
        }

        return PaymentUtils.round(result);
    }

    public void assignBillingInfoItemIds(BillingInfoItem[] billingInfoItems) {
        if (billingInfoItems != null && billingInfoItems.length > 0) {
            for (AvailablePaymentDescription paymentDescription : AvailablePaymentDescriptions) {
                // Exact, case-sensitive match on "CreditCard", unlike the case-insensitive lookups
                // in the add and set methods.
                if (paymentDescription.PaymentType.equals(AvailablePaymentDescription.TYPE_CREDIT_CARD) && paymentDescription.ExistingPaymentMethods != null) {
                    for (PaymentMethod paymentMethod : paymentDescription.ExistingPaymentMethods) {
                        for (BillingInfoItem billingInfoItem : billingInfoItems) {
                            // Pairs by unique identifier and stops at the first billing item that
                            // matches; a method with no match keeps its previous id.
                            if (paymentMethod.getUniqueIdentifier().equals(billingInfoItem.getUniqueIdentifier())) {
                                paymentMethod.setBillingInfoItemId(billingInfoItem.getId());
                                break;
                            }
                        }
                    }
                }

            }
        }
    }
}
