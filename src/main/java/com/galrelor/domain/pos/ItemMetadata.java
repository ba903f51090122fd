package com.galrelor.domain.pos;

import java.io.Serializable;

/**
 * Single key/value entry of a metadata template, with an optional display label and validation
 * rules.
 */
public class ItemMetadata implements Serializable {
     /*
     "Key": "SessionCount",
     "Type": "SessionCount",
     "Value": "3",
     "Label": "3",
     "Rules": special rules for this metadata (optional)
     */

    public String Key;
    public String Type;
    public String Value;
    public String Label;

    public boolean Edited;

    public ItemMetadataRule[] Rules;
}
