package com.galrelor.domain;

import com.google.gson.annotations.SerializedName;

/**
 * An enrollment (workshop or course); a class with an image of its own.
 */
public class Enrollment extends ClassTypeObject {

    /**
     * Adds the ClassImageUrl key to the class fields that are read and sent.
     */
    @SerializedName("ClassImageUrl")
    private String classImageUrl;

    public void setClassImageUrl(String classImageUrl) {
        this.classImageUrl = classImageUrl;
    }
}
