package com.galrelor.domain;

/**
 * A service category (program) of a studio.
 */
public class ServiceCategory {
    public int Id;
    public String Name;
    /**
     * Gson reads this as an enum by exact name. An unknown name, or one in other letter case,
     * gives null.
     */
    public ProgramType ProgramType;
}
