// Stand-in for the Zendesk SDK (only its storage and BaseProvider files are in the tree): an
// identity without login, optionally carrying a name, email and external id. The SDK guid is the
// device UUID of IdentityStorage, filled in when the identity is sent for a token.
package com.zendesk.sdk.model.access;

public class AnonymousIdentity implements Identity {

    private String sdkGuid;
    private String name;
    private String email;
    private String externalId;

    public String getSdkGuid() {
        return sdkGuid;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getExternalId() {
        return externalId;
    }

    public static class Builder {

        private final AnonymousIdentity identity = new AnonymousIdentity();

        public Builder withNameIdentifier(String name) {
            identity.name = name;
            return this;
        }

        public Builder withEmailIdentifier(String email) {
            identity.email = email;
            return this;
        }

        public Builder withExternalIdentifier(String externalId) {
            identity.externalId = externalId;
            return this;
        }

        public Identity build() {
            AnonymousIdentity built = new AnonymousIdentity();
            built.name = identity.name;
            built.email = identity.email;
            built.externalId = identity.externalId;
            return built;
        }
    }
}
