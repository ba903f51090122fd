package com.galrelor.domain.pos;

/**
 * One entry of a catalog feed, carrying an item that can be bought.
 */
public class FeedUpdate {
    public String Id;
    /**
     * The item to buy; Id names the feed entry, not the item.
     */
    public CatalogItem PurchaseItem;
}
