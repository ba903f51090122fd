/*
 * Serializable link from a catalog item to a related item, by reference id.
 */
package com.galrelor.domain.pos;

import java.io.Serializable;

public class ItemLink implements Serializable {
    public String LinkType;
    public String ReferenceId;
}
