/*
 * One tax on a cart item: its name, rate and amount.
 */
package com.galrelor.domain.pos;

public class CartItemTax {
    public String Name;
    public double Rate;
    public double Amount;
}
