package com.weldaza.fma.model;

import java.io.Serializable;

/**
 * The studio liability release: whether clients must agree to it, and its text.
 */
public class LiabilityInfo implements Serializable {
    /**
     * Keep this value fixed, or releases stored earlier fail to read back.
     */
    private static final long serialVersionUID = 129773309928935L;

    /**
     * A primitive, so an unset flag reads false.
     */
    private boolean enabled;
    private String liabilityCopy;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getLiabilityCopy() {
        return liabilityCopy;
    }

    public void setLiabilityCopy(String liabilityCopy) {
        this.liabilityCopy = liabilityCopy;
    }
}
