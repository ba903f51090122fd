// Stand-in for the Zendesk SDK (only its storage and BaseProvider files are in the tree): how the
// app authenticates with Zendesk, stored by name in IdentityStorage.
package com.zendesk.sdk.model.access;

public enum AuthenticationType {

    ANONYMOUS("anonymous"),
    JWT("jwt");

    private final String authenticationType;

    AuthenticationType(String authenticationType) {
        this.authenticationType = authenticationType;
    }

    public String getAuthenticationType() {
        return authenticationType;
    }

    /** The type with the given name, or null for an unknown name. */
    public static AuthenticationType getAuthType(String name) {
        for (AuthenticationType type : values()) {
            if (type.authenticationType.equals(name)) {
                return type;
            }
        }
        return null;
    }
}
