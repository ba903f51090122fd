/*
 * Serializable staff member with an id, a full name, separate first and last names, a bio and an
 * image url. The full name is stored on its own and is never built from the first and last names,
 * so the values can differ.
 */
package com.weldaza.fma.model;

import java.io.Serializable;

/**
 * A staff member (instructor).
 */
public class Staff implements Serializable {
    private static final long serialVersionUID = 323745076266199L;

    /**
     * Primitive long, so an unset id reads as 0. Two Staff objects are equal only when they are
     * the same object, since equals is not overridden.
     */
    private long id;
    private String name;
    private String firstName;
    private String lastName;
    private String bio;
    private String imageUrl;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getBio() {
        return bio;
    }

    public void setBio(String bio) {
        this.bio = bio;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
}
