/*
 * Holds a staff member, read from JSON or built through setters: id, first and last name, bio and
 * image URL. Only the image URL has a getter. The id is a long, like the assistant ids in Visit,
 * so it holds values beyond int range.
 */
package com.galrelor.domain;

import com.google.gson.annotations.SerializedName;

public class Staff {

    @SerializedName("Id")
    private long id;

    @SerializedName("FirstName")
    private String firstName;

    @SerializedName("LastName")
    private String lastName;

    @SerializedName("Bio")
    private String bio;

    @SerializedName("ImageUrl")
    private String imageUrl;

    public void setId(long id) {
        this.id = id;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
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
