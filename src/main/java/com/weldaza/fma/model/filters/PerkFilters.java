package com.weldaza.fma.model.filters;

import com.weldaza.fma.model.Perk;

/**
 * Predicates the Perkville screens use to sort perks into groups and to drop unusable ones.
 */
public class PerkFilters {

    /**
     * Holds only static predicates, so it is never instantiated.
     */
    private PerkFilters() {
    }

    /**
     * True when the perk is of the given type ("EARN" or "REDEEM"), ignoring case.
     */
    public static boolean filterByType(Perk perk, String type) {
        // A null perk type never matches, and a null type argument matches nothing, since
        // equalsIgnoreCase returns false for null.
        return perk.getType() != null && perk.getType().equalsIgnoreCase(type);
    }

    /**
     * True when the perk's values make it unusable and it should be left out: a perk worth no
     * points (zero or less) can be neither earned nor redeemed, and would break the progress
     * toward the next perk.
     */
    public static boolean filterValues(Perk perk) {
        // Negative points are dropped the same way as zero.
        return perk.getPoints() <= 0;
    }
}
