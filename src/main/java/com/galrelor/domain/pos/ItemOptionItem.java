package com.galrelor.domain.pos;

import java.io.Serializable;
import java.util.Map;

/**
 * One selectable option; Value holds a price as text, so callers must parse it before doing
 * arithmetic.
 */
public class ItemOptionItem implements Serializable {
    public String Name;                         // Name of the item i.e.  "5 Pack"
    public String Value;                        // Value of the item,    i.e. "59.99"
    public Map<String, String> Properties;      // Properties of the items i.e. "Name":"Classic" "Type":"Classic"
}
