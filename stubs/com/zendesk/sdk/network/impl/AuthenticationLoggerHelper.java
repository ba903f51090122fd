// Stand-in for the Zendesk SDK (only its storage and BaseProvider files are in the tree): says why
// no access token can be requested for the settings' authentication type and the set identity.
package com.zendesk.sdk.network.impl;

import com.zendesk.sdk.model.access.AuthenticationType;
import com.zendesk.sdk.model.access.Identity;

class AuthenticationLoggerHelper {

    private final AuthenticationType type;
    private final Identity identity;

    AuthenticationLoggerHelper(AuthenticationType type, Identity identity) {
        this.type = type;
        this.identity = identity;
    }

    String getLogMessage() {
        if (type == null) {
            return "The Zendesk settings name no authentication type, so no access token can be requested.";
        }
        if (identity == null) {
            return "No identity is set for authentication type " + type.getAuthenticationType()
                    + "; call ZendeskConfig.INSTANCE.setIdentity() first.";
        }
        return "The identity " + identity.getClass().getSimpleName() + " does not fit authentication type "
                + type.getAuthenticationType() + " of the Zendesk settings.";
    }
}
