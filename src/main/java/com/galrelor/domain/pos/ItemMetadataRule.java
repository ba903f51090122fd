/*
 * Serializable pair naming a validation rule kind and the value it uses.
 */
package com.galrelor.domain.pos;

import java.io.Serializable;

public class ItemMetadataRule implements Serializable{

    //"Rule": "Regex",
    public String Rule;
    //"Value": "^[1-9][0-9]{0,2}$"
    public String Value;
}
