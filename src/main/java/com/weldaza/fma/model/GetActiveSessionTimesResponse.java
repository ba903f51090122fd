/*
 * Response carrying a list of Time entries for active session times; toString prints the list,
 * then the base response's text.
 */
package com.weldaza.fma.model;

import java.util.List;

public class GetActiveSessionTimesResponse extends BaseMindBodyResponse {
    private List<Time> times;

    public List<Time> getTimes() {
        return times;
    }

    public void setTimes(List<Time> times) {
        this.times = times;
    }

    @Override
    public String toString() {
        return "GetActiveSessionTimesResponse [times=" + times + ", " + super.toString() + "]";
    }
}
