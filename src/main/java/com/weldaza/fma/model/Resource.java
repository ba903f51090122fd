package com.weldaza.fma.model;

import java.io.Serializable;

/**
 * A room or other resource a class or appointment takes place in.
 */
public class Resource implements Serializable {
    private static final long serialVersionUID = 288529408253082L;

    /**
     * Boxed, so an unknown id stays null rather than reading as 0.
     */
    private Integer id;
    private String name;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
