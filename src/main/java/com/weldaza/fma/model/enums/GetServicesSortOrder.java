package com.weldaza.fma.model.enums;

/**
 * The order the gym settings ask for when listing services for sale.
 */
public enum GetServicesSortOrder {
    /**
     * Ascending and descending price are separate constants rather than one order with a
     * direction.
     */
    ALPHABETICALLY,
    PRICE_ASC,
    PRICE_DESC
}
