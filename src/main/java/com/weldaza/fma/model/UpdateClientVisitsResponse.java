/*
 * Response from updating client visits that carries the updated visits on top of the base response
 * fields. toString prints the list before the base fields.
 */
package com.weldaza.fma.model;

import java.util.List;

public class UpdateClientVisitsResponse extends BaseMindBodyResponse {
    private List<Visit> visits;

    public List<Visit> getVisits() {
        return visits;
    }

    public void setVisits(List<Visit> visits) {
        this.visits = visits;
    }

    @Override
    public String toString() {
        return "UpdateClientVisitsResponse [visits=" + visits + ", " + super.toString() + "]";
    }
}
