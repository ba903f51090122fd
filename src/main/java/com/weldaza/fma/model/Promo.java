/*
 * Serializable promo page holding an id, an image url, a caption title, a tap link and a further
 * identifier. All are set and read through plain accessors with no checks.
 */
package com.weldaza.fma.model;

import java.io.Serializable;

/**
 * One promo page: an image (url), an optional caption (title) and the page opened on tap (link).
 */
public class Promo implements Serializable {
    private static final long serialVersionUID = 130445381161624L;

    /**
     * Primitive long, so a promo whose id was never set reads as 0 rather than null.
     */
    private long id;
    /**
     * Optional caption that may stay null when the promo has none.
     */
    private String title;
    private String url;
    private String link;
    private String flurryIdentifier;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getFlurryIdentifier() {
        return flurryIdentifier;
    }

    public void setFlurryIdentifier(String flurryIdentifier) {
        this.flurryIdentifier = flurryIdentifier;
    }
}
