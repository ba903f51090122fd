/*
 * Pairs a label with a URL string for one extra link; neither value is checked, and either may be
 * null.
 */
package com.weldaza.fma.model;

import java.io.Serializable;

/**
 * An additional link of the studio contact screen.
 */
public class ExtraLink implements Serializable {
    /**
     * Fixed stream version id, so links inside serialized contacts stay readable.
     */
    private static final long serialVersionUID = 134717103221484L;

    private String label;
    private String url;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
