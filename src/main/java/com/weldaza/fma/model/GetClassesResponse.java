/*
 * Response with a list of classes, plus a shared comparator that sorts ClassData by start time.
 * Its null-safe date comparison is package visible and is reused by the comparators of the other
 * response classes.
 */
package com.weldaza.fma.model;

import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class GetClassesResponse extends BaseMindBodyResponse {
    private static final Comparator<ClassData> CLASS_DATA_BY_DATE = new Comparator<ClassData>() {
        @Override
        public int compare(ClassData lhs, ClassData rhs) {
            return compareDates(lhs.getStartDateTime(), rhs.getStartDateTime());
        }
    };

    private List<ClassData> classes;

    public List<ClassData> getClasses() {
        return classes;
    }

    public void setClasses(List<ClassData> classes) {
        this.classes = classes;
    }

    /**
     * Orders classes by start time, earliest first; classes without start time come first.
     */
    public static Comparator<ClassData> getClassDataComparatorByDate() {
        return CLASS_DATA_BY_DATE;
    }

    static int compareDates(Date lhs, Date rhs) {
        if (lhs == null || rhs == null) {
            // Nulls sort first: (null, null) gives 0, (null, date) gives -1 and (date, null) gives
            // 1. Without this check, compareTo would throw on a null argument.
            return lhs == null ? (rhs == null ? 0 : -1) : 1;
        }
        return lhs.compareTo(rhs);
    }

    @Override
    public String toString() {
        return "GetClassesResponse [classes=" + classes + ", " + super.toString() + "]";
    }
}
