package com.weldaza.fma.model;

import java.io.Serializable;

/**
 * A group of promos, listed as one entry of the navigation drawer.
 */
public class PromosGroup implements Serializable {
    private static final long serialVersionUID = 53761683514725L;

    private long id;
    private String name;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * Shown as the drawer entry's title through MenuDrawerItemPromoGroup.getTitle.
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
