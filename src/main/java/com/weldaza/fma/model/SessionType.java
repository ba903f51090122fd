package com.weldaza.fma.model;

import java.io.Serializable;

/**
 * A session type (kind of class or appointment). The default time length is in minutes.
 */
public class SessionType implements Serializable {
    private static final long serialVersionUID = 97517686453010L;

    /**
     * Primitive, so an id that was never set reads as 0.
     */
    private int id;
    private String name;
    /**
     * Minutes; boxed, so null means no default length and unboxing it without a check throws.
     */
    private Integer defaultTimeLength;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getDefaultTimeLength() {
        return defaultTimeLength;
    }

    public void setDefaultTimeLength(Integer defaultTimeLength) {
        this.defaultTimeLength = defaultTimeLength;
    }
}
