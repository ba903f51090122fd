/*
 * Response with the client's purchases as SaleItem objects, plus a shared comparator that orders
 * them by sale date through GetClassesResponse.compareDates.
 */
package com.weldaza.fma.model;

import java.util.Comparator;
import java.util.List;

public class GetPurchasesResponse extends BaseMindBodyResponse {
    private static final Comparator<SaleItem> SALE_ITEM_BY_DATE = new Comparator<SaleItem>() {
        @Override
        public int compare(SaleItem lhs, SaleItem rhs) {
            // Items with no sale date sort first and compare equal to each other; dated items
            // follow in ascending order.
            return GetClassesResponse.compareDates(lhs.getSaleDateTime(), rhs.getSaleDateTime());
        }
    };

    private List<SaleItem> saleItems;

    public List<SaleItem> getSaleItems() {
        return saleItems;
    }

    public void setSaleItems(List<SaleItem> saleItems) {
        this.saleItems = saleItems;
    }

    /**
     * Orders purchases by sale date, earliest first.
     */
    public static Comparator<SaleItem> getSaleItemComparatorByDate() {
        return SALE_ITEM_BY_DATE;
    }

    @Override
    public String toString() {
        return "GetPurchasesResponse [saleItems=" + saleItems + ", " + super.toString() + "]";
    }
}
