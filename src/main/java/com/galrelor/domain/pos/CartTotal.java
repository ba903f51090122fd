package com.galrelor.domain.pos;

/**
 * Totals of a cart as computed by the server.
 */
public class CartTotal {
    /**
     * The values are read as given; none is recomputed here from the others.
     */
    public double Sub;
    public double Discount;
    public double Taxes;
    public double Total;
}
