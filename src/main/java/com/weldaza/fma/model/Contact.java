/*
 * Holds the selected gym's contact card: the ids used for requests, the address and coordinates,
 * ways to reach the studio, free comments, one opening-hours text per weekday and a list of extra
 * links. Every property is a plain field with a getter and setter, and nothing is validated or
 * derived. The class also implements GymCredentials, so a Contact can be handed wherever that
 * interface is expected. It is serializable, and the nested ExtraLink objects are serializable
 * too, so the whole contact, links included, can be written out as one object graph.
 */
package com.weldaza.fma.model;

import com.weldaza.fma.accounts.GymCredentials;

import java.io.Serializable;
import java.util.List;

/**
 * Contact data of the selected gym, with the site and location ids the SOAP requests are sent
 * for. The weekday properties hold the opening hours as display text.
 */
public class Contact implements GymCredentials, Serializable {
    /**
     * Fixed stream version id; changing it breaks reading Contact objects that were serialized
     * before the change.
     */
    private static final long serialVersionUID = 163056985315934L;

    /**
     * Both ids are kept as text exactly as given, with no numeric parsing.
     */
    private String siteid;
    private String locationid;
    private String title;
    private String address;
    private String address2;
    /**
     * Boxed Double, so either coordinate can be null; callers must check before unboxing, or a
     * NullPointerException follows.
     */
    private Double latitude;
    private Double longitude;
    private String phone;
    private String email;
    private String website;
    private String comments;
    /**
     * Each weekday holds ready-to-show opening-hours text, not times, so nothing here can compute
     * whether the gym is open.
     */
    private String monday;
    private String tuesday;
    private String wednesday;
    private String thursday;
    private String friday;
    private String saturday;
    private String sunday;
    /**
     * This list is serialized with the contact, so the list object stored here must itself be
     * serializable, such as an ArrayList, or writing the contact fails.
     */
    private List<ExtraLink> extraLinks;

    public String getSiteid() {
        return siteid;
    }

    public void setSiteid(String siteid) {
        this.siteid = siteid;
    }

    public String getLocationid() {
        return locationid;
    }

    public void setLocationid(String locationid) {
        this.locationid = locationid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getAddress2() {
        return address2;
    }

    public void setAddress2(String address2) {
        this.address2 = address2;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public String getMonday() {
        return monday;
    }

    public void setMonday(String monday) {
        this.monday = monday;
    }

    public String getTuesday() {
        return tuesday;
    }

    public void setTuesday(String tuesday) {
        this.tuesday = tuesday;
    }

    public String getWednesday() {
        return wednesday;
    }

    public void setWednesday(String wednesday) {
        this.wednesday = wednesday;
    }

    public String getThursday() {
        return thursday;
    }

    public void setThursday(String thursday) {
        this.thursday = thursday;
    }

    public String getFriday() {
        return friday;
    }

    public void setFriday(String friday) {
        this.friday = friday;
    }

    public String getSaturday() {
        return saturday;
    }

    public void setSaturday(String saturday) {
        this.saturday = saturday;
    }

    public String getSunday() {
        return sunday;
    }

    public void setSunday(String sunday) {
        this.sunday = sunday;
    }

    public List<ExtraLink> getExtraLinks() {
        return extraLinks;
    }

    public void setExtraLinks(List<ExtraLink> extraLinks) {
        this.extraLinks = extraLinks;
    }
}
