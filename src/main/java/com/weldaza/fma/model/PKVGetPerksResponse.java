/*
 * Response body that carries a list of perks on top of the base response fields. toString prints
 * the list first, then the base fields.
 */
package com.weldaza.fma.model;

import java.util.List;

public class PKVGetPerksResponse extends PKVBaseResponse {
    private List<Perk> perks;

    public List<Perk> getPerks() {
        return perks;
    }

    public void setPerks(List<Perk> perks) {
        this.perks = perks;
    }

    @Override
    public String toString() {
        return "PKVGetPerksResponse [perks=" + perks + ", " + super.toString() + "]";
    }
}
