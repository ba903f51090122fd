/*
 * Sort orders for perk lists by point value, each carrying its own Comparator. Both orders share
 * compareInts.
 */
package com.weldaza.fma.model.enums;

import com.weldaza.fma.model.Perk;

import java.util.Comparator;

/**
 * Orders of a perk list by the points of each perk.
 */
public enum PerkSortOrder {
    POINT_ASC(new Comparator<Perk>() {
        @Override
        public int compare(Perk lhs, Perk rhs) {
            return compareInts(lhs.getPoints(), rhs.getPoints());
        }
    }),
    POINT_DESC(new Comparator<Perk>() {
        @Override
        public int compare(Perk lhs, Perk rhs) {
            // Swapping the arguments reverses the order, so perks worth 50 and 20 points come out
            // as 50, then 20.
            return compareInts(rhs.getPoints(), lhs.getPoints());
        }
    });

    private final Comparator<Perk> comparator;

    PerkSortOrder(Comparator<Perk> comparator) {
        this.comparator = comparator;
    }

    public Comparator<Perk> getComparator() {
        return comparator;
    }

    private static int compareInts(int lhs, int rhs) {
        // Compares without subtracting, so extreme values such as Integer.MIN_VALUE cannot
        // overflow and flip the sign of the result.
        return lhs < rhs ? -1 : (lhs == rhs ? 0 : 1);
    }
}
