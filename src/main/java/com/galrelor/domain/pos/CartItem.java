package com.galrelor.domain.pos;

/**
 * A catalog item in the cart with its quantity.
 */
public class CartItem {
    public String Id;
    public CatalogItem Item;
    public int Quantity = 1;

    /**
     * Sale price of the item times the quantity.
     */
    public double getTotal() {
        // Item must be set; a sale price of 12.5 with Quantity 2 gives 25.0.
        return Item.getSalePrice() * Quantity;
    }
}
