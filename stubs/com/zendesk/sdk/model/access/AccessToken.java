// Stand-in for the Zendesk SDK (only its storage and BaseProvider files are in the tree): the
// access token, read from the "authentication" object of the token response and stored as JSON
// by IdentityStorage.
package com.zendesk.sdk.model.access;

public class AccessToken {

    private String accessToken;

    public AccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
