/*
 * Sort orders for voucher lists, each carrying the Comparator to hand to a sort.
 */
package com.weldaza.fma.model.enums;

import com.weldaza.fma.model.PKVVoucher;

import java.util.Comparator;

/**
 * Orders of a voucher list.
 */
public enum PKVVoucherSortOrder {
    /**
     * Soonest expiry first; vouchers without an expiry date come last.
     */
    EXP_DATE_ASC(new Comparator<PKVVoucher>() {
        @Override
        public int compare(PKVVoucher lhs, PKVVoucher rhs) {
            // A null date on the left sorts after a dated right voucher by returning 1. Two
            // undated vouchers compare equal.
            if (lhs.getExpireDate() == null) {
                return rhs.getExpireDate() == null ? 0 : 1;
            }
            if (rhs.getExpireDate() == null) {
                return -1;
            }
            // When both dates are set, the earlier one comes first, so a voucher expiring on day 1
            // sorts before one expiring on day 5.
            return lhs.getExpireDate().compareTo(rhs.getExpireDate());
        }
    });

    private final Comparator<PKVVoucher> comparator;

    PKVVoucherSortOrder(Comparator<PKVVoucher> comparator) {
        this.comparator = comparator;
    }

    public Comparator<PKVVoucher> getComparator() {
        return comparator;
    }
}
