/*
 * Response with the client's enrollments as ClassSchedule objects, plus a shared comparator that
 * orders them by start date, reusing GetClassesResponse.compareDates.
 */
package com.weldaza.fma.model;

import java.util.Comparator;
import java.util.List;

public class GetEnrollmentsResponse extends BaseMindBodyResponse {
    private static final Comparator<ClassSchedule> CLASS_SCHEDULE_BY_DATE = new Comparator<ClassSchedule>() {
        @Override
        public int compare(ClassSchedule lhs, ClassSchedule rhs) {
            // Enrollments with no start date sort first; for example, start dates d2, null, d1,
            // with d1 before d2, sort to null, d1, d2.
            return GetClassesResponse.compareDates(lhs.getStartDate(), rhs.getStartDate());
        }
    };

    private List<ClassSchedule> enrollments;

    public List<ClassSchedule> getEnrollments() {
        return enrollments;
    }

    public void setEnrollments(List<ClassSchedule> enrollments) {
        this.enrollments = enrollments;
    }

    /**
     * Orders enrollments by start date, earliest first.
     */
    public static Comparator<ClassSchedule> getClassScheduleByDate() {
        return CLASS_SCHEDULE_BY_DATE;
    }

    @Override
    public String toString() {
        return "GetEnrollmentsResponse [enrollments=" + enrollments + ", " + super.toString() + "]";
    }
}
