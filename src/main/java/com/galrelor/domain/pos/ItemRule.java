package com.galrelor.domain.pos;

import java.io.Serializable;

/**
 * Rule tying a metadata property Key to an Operation applied with the given Values.
 */
public class ItemRule implements Serializable{
    public String Rule;         // required rule for the item to apply rule. i.e. "MetadataProperty"
    public String Key;          // key property for the rule use
    public String Operation;    // operation to be used. Possible values are: "Apply"
    public String[] Values;     // values used for the operation (separate with comma (,) - only one is possible for nowv)
}
