/*
 * Maps one account to and from JSON by its SerializedName keys. It is built either empty, for Gson
 * to fill, or fully set through the sixteen-argument constructor, as UserHelper.userFromClient
 * does. After that, only the password has a setter, while profileImageUrl is public and writable
 * directly.
 */
package com.galrelor.domain;

import com.google.gson.annotations.SerializedName;

/**
 * Connect user account, as read from and sent to the user API.
 */
public class User {

    @SerializedName("Id")
    private int id;

    @SerializedName("Username")
    private String username;

    /**
     * UserHelper passes null here, and Gson by default leaves null fields out of the JSON it
     * writes, so such a request carries no password key.
     */
    @SerializedName("Password")
    private String password;

    @SerializedName("FirstName")
    private String firstname;

    @SerializedName("LastName")
    private String lastname;

    @SerializedName("Address")
    private String address;

    @SerializedName("City")
    private String city;

    @SerializedName("State")
    private String state;

    /**
     * Written and read under the key PostalCode, although the field and its getter are named zip.
     */
    @SerializedName("PostalCode")
    private String zip;

    /**
     * Plain text, not the Gender enum; UserHelper copies the client's gender string as it is.
     */
    @SerializedName("Gender")
    private String gender;

    /**
     * Text, not a Date; UserHelper fills it with ISO_DATETIME_FORMAT output, or null when the
     * client has no birth date.
     */
    @SerializedName("BirthDate")
    private String birthDate;

    @SerializedName("MobilePhone")
    private String mobilePhone;

    @SerializedName("Country")
    private String country;

    @SerializedName("IsVerified")
    private boolean verified;

    @SerializedName("EmailOptIn")
    private boolean emailOptIn;

    @SerializedName("ProfileImageUrl")
    public String profileImageUrl;

    public User() {
    }

    /**
     * Arguments map to fields strictly by position, and most are adjacent Strings, so a swapped
     * pair still compiles and silently stores values in the wrong fields.
     */
    public User(int id, String username, String password, String firstname, String lastname, String address,
                String city, String state, String zip, String gender, String birthDate, String mobilePhone,
                String country, boolean verified, boolean emailOptIn, String profileImageUrl) {
        this.id = id;
        this.username = username;
        this.password = password;
        this.firstname = firstname;
        this.lastname = lastname;
        this.address = address;
        this.city = city;
        this.state = state;
        this.zip = zip;
        this.gender = gender;
        this.birthDate = birthDate;
        this.mobilePhone = mobilePhone;
        this.country = country;
        this.verified = verified;
        this.emailOptIn = emailOptIn;
        this.profileImageUrl = profileImageUrl;
    }

    public int getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getFirstname() {
        return firstname;
    }

    public String getLastname() {
        return lastname;
    }

    /**
     * First and last name joined by a space; a missing part is left out.
     */
    public String getFullName() {
        String first = firstname != null ? firstname : "";
        String last = lastname != null ? lastname : "";
        // For firstname "Sam" and lastname null the joined text is "Sam ", trimmed to "Sam"; both
        // null give an empty string.
        return (first + " " + last).trim();
    }

    public String getAddress() {
        return address;
    }

    public String getCity() {
        return city;
    }

    public String getState() {
        return state;
    }

    public String getZip() {
        return zip;
    }

    public String getMobilePhone() {
        return mobilePhone;
    }

    public String getCountry() {
        return country;
    }

    public boolean isVerified() {
        return verified;
    }
}
