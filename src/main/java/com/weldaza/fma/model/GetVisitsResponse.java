package com.weldaza.fma.model;

import java.util.Comparator;
import java.util.List;

public class GetVisitsResponse extends BaseMindBodyResponse {
    /**
     * Sorts by start time, so visits without a start time come first, through
     * GetClassesResponse.compareDates.
     */
    private static final Comparator<Visit> VISIT_BY_DATE = new Comparator<Visit>() {
        @Override
        public int compare(Visit lhs, Visit rhs) {
            return GetClassesResponse.compareDates(lhs.getStartDateTime(), rhs.getStartDateTime());
        }
    };

    private List<Visit> visits;

    /**
     * Callers remove items from this list, so it is a modifiable list.
     */
    public List<Visit> getVisits() {
        return visits;
    }

    public void setVisits(List<Visit> visits) {
        // Keeps the caller's list by reference. Because callers remove from it, an unmodifiable
        // list passed here would throw on removal.
        this.visits = visits;
    }

    /**
     * Orders visits by start time, earliest first.
     */
    public static Comparator<Visit> getVisitComparatorByDate() {
        return VISIT_BY_DATE;
    }

    @Override
    public String toString() {
        return "GetVisitsResponse [visits=" + visits + ", " + super.toString() + "]";
    }
}
