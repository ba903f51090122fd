package com.galrelor.domain;

/**
 * Kinds of services a studio sells, as named by the API ("Class", "Enrollment", "Appointment").
 */
public enum ProgramType {
    Class,
    Enrollment,
    Appointment;

    /**
     * Matches a name in any letter case; null or an unknown name gives null.
     */
    public static ProgramType fromString(String value) {
        for (ProgramType type : values()) {
            // equalsIgnoreCase is false for null, so a null value reaches the null return.
            if (type.name().equalsIgnoreCase(value)) {
                return type;
            }
        }
        return null;
    }
}
