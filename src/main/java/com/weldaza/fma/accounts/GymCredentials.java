package com.weldaza.fma.accounts;

/**
 * The site and location that identify a gym to the studio software's services.
 */
public interface GymCredentials {

    /**
     * Both ids are returned as strings, not numbers.
     */
    String getSiteid();

    String getLocationid();
}
