package com.galrelor.domain;

/**
 * Fields shared by class and appointment visits.
 */
public abstract class BaseVisit {
    public int SiteID;
    public ProgramType ProgramType;

    /**
     * The studio's id of the booked item (class visit or appointment).
     */
    public abstract long getVisitDataId();
}
