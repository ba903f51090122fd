/*
 * Perkville add-client reply carrying only the base status and errors.
 */
package com.weldaza.fma.model;

public class PKVAddClientResponse extends PKVBaseResponse {
    @Override
    public String toString() {
        return "PKVAddClientResponse [" + super.toString() + "]";
    }
}
