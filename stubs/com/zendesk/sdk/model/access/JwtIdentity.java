// Stand-in for the Zendesk SDK (only its storage and BaseProvider files are in the tree): an
// identity whose JWT user identifier is exchanged for an access token.
package com.zendesk.sdk.model.access;

public class JwtIdentity implements Identity {

    private String token;

    public JwtIdentity(String jwtUserIdentifier) {
        this.token = jwtUserIdentifier;
    }

    public String getJwtUserIdentifier() {
        return token;
    }
}
