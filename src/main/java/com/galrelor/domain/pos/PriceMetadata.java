/*
 * Holds a catalog item's price amounts together with their validation rules.
 */
package com.galrelor.domain.pos;

public class PriceMetadata {
    public double Amount;
    public double AskingPrice;
    public ItemMetadataRule[] ValidationRules;
}
