package com.galrelor.domain.pos;

import java.io.Serializable;

/**
 * One group of selectable options for an item, keyed by its metadata type.
 */
public class ItemOption implements Serializable {
    private static final long serialVersionUID = -8626225588437483930L;

    public String MetadataType;     // Group Type of the options
    public ItemOptionItem[] Items;  // List of available options
}
