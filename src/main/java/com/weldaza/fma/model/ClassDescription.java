/*
 * Serializable holder of a class description's id, name, text and session type, read and written
 * through getters and setters.
 */
package com.weldaza.fma.model;

import java.io.Serializable;

/**
 * Name, description and session type shared by the classes of one class description.
 */
public class ClassDescription implements Serializable {
    private static final long serialVersionUID = 419041726536133L;

    /**
     * Boxed Integer, so an id that is not known stays null rather than 0.
     */
    private Integer id;
    private String name;
    private String description;
    private SessionType sessionType;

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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public SessionType getSessionType() {
        return sessionType;
    }

    public void setSessionType(SessionType sessionType) {
        this.sessionType = sessionType;
    }
}
