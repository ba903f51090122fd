/*
 * Serializable perk holding an id, title, description, point value and type text. PerkSortOrder
 * orders perks by their points, and PerkFilters matches the type ignoring case and flags perks
 * worth zero or fewer points.
 */
package com.weldaza.fma.model;

import java.io.Serializable;

/**
 * A Perkville perk: EARN perks give points, REDEEM perks cost points.
 */
public class Perk implements Serializable {
    private static final long serialVersionUID = 397462700127376L;

    private long id;
    private String title;
    private String description;
    /**
     * Points earned or spent by the perk. A value of zero or less makes PerkFilters.filterValues
     * flag the perk as unusable.
     */
    private int points;
    private String type;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getPoints() {
        return points;
    }

    public void setPoints(int points) {
        this.points = points;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
