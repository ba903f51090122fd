package com.weldaza.fma.server.api.json.helpers;

import com.weldaza.fma.model.Gym;

import java.util.Comparator;

/**
 * Orders gyms for the location picker.
 */
public class GymLocationComparator {

    /**
     * This holds no state, so one instance is shared. Gyms compared with it must not be null.
     */
    private static final Comparator<Gym> BY_STATE = new Comparator<Gym>() {
        @Override
        public int compare(Gym lhs, Gym rhs) {
            int result = compareText(lhs.getState(), rhs.getState());
            // Equal states, including two missing ones, fall back to the studio name.
            return result != 0 ? result : compareText(lhs.getStudio(), rhs.getStudio());
        }
    };

    /**
     * By state, then by studio name, ignoring case; missing values first.
     */
    public static Comparator<Gym> getComparatorByState() {
        return BY_STATE;
    }

    private static int compareText(String lhs, String rhs) {
        if (lhs == null || rhs == null) {
            // A null value sorts before any text, and two nulls count as equal. For example,
            // (null, "TX") gives -1.
            return lhs == null ? (rhs == null ? 0 : -1) : 1;
        }
        return lhs.compareToIgnoreCase(rhs);
    }
}
