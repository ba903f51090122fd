/*
 * Gathers one gym's id, contact, settings, live edit settings and promo groups into a single
 * object that is written and read as a whole. Every field is null until set. The getters hand back
 * the stored objects themselves, so changes made through them change this GymInfo too.
 */
package com.weldaza.fma.model;

import java.io.Serializable;
import java.util.List;

/**
 * Everything the engage server knows about the selected gym. Stored through ObjectSerializer,
 * so every nested model is Serializable too.
 */
public class GymInfo implements Serializable {
    /**
     * Fixed so that stored objects keep loading. Changing it makes them fail with
     * InvalidClassException.
     */
    private static final long serialVersionUID = 345502110660985L;

    private String gymId;
    private Contact contact;
    private GymSettings settings;
    private GymLiveEdit liveEdit;
    /**
     * Whatever List the setter receives is serialized with this object. It must be Serializable
     * itself, or writing throws NotSerializableException.
     */
    private List<PromosGroup> promosGroups;

    public String getGymId() {
        return gymId;
    }

    public void setGymId(String gymId) {
        this.gymId = gymId;
    }

    public Contact getContact() {
        return contact;
    }

    public void setContact(Contact contact) {
        this.contact = contact;
    }

    public GymSettings getSettings() {
        return settings;
    }

    public void setSettings(GymSettings settings) {
        this.settings = settings;
    }

    public GymLiveEdit getLiveEdit() {
        return liveEdit;
    }

    public void setLiveEdit(GymLiveEdit liveEdit) {
        this.liveEdit = liveEdit;
    }

    public List<PromosGroup> getPromosGroups() {
        return promosGroups;
    }

    public void setPromosGroups(List<PromosGroup> promosGroups) {
        this.promosGroups = promosGroups;
    }
}
