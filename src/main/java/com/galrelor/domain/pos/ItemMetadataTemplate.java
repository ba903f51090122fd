/*
 * Serializable named and typed group of metadata entries attached to catalog items.
 */
package com.galrelor.domain.pos;

import java.io.Serializable;

public class ItemMetadataTemplate implements Serializable{
    public String Name;
    public String Id;
    public String TemplateType;
    public ItemMetadata[] Metadata;
}
