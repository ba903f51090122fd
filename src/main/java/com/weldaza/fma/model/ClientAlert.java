package com.weldaza.fma.model;

/**
 * An alert the studio raises for its clients, such as missing billing information.
 */
public class ClientAlert {

    /**
     * Kinds of client alert the app reacts to.
     */
    public enum ClientAlertType {
        /**
         * This is the only kind defined, so a switch on the type has just this case.
         */
        MISSING_BILLING_INFO
    }

    private ClientAlertType type;

    public ClientAlertType getType() {
        return type;
    }

    public void setType(ClientAlertType type) {
        this.type = type;
    }
}
