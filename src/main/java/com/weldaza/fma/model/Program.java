/*
 * Serializable holder of a single program id, an int that reads as 0 until it is set.
 */
package com.weldaza.fma.model;

import java.io.Serializable;

/**
 * A studio program (service category).
 */
public class Program implements Serializable {
    private static final long serialVersionUID = 228875147343906L;

    private int id;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
