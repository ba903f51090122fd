// Stand-in for the Zendesk SDK (only its storage and BaseProvider files are in the tree): the SDK
// part of the mobile settings, naming the authentication type the account expects.
package com.zendesk.sdk.model.settings;

import com.zendesk.sdk.model.access.AuthenticationType;

public class SdkSettings {

    private String authentication;

    public SdkSettings(AuthenticationType authentication) {
        this.authentication = authentication == null ? null : authentication.getAuthenticationType();
    }

    public AuthenticationType getAuthentication() {
        return AuthenticationType.getAuthType(authentication);
    }
}
