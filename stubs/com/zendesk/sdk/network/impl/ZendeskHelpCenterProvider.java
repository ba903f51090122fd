// Stand-in for the Zendesk SDK (only its storage and BaseProvider files are in the tree): the
// help-centre provider, a BaseProvider as the SDK's providers are, giving the help centre's screen
// the bearer header of the user's access token through BaseProvider's token flow.
package com.zendesk.sdk.network.impl;

import com.zendesk.sdk.model.access.AccessToken;
import com.zendesk.service.ZendeskCallback;

public class ZendeskHelpCenterProvider extends BaseProvider {

    /** The Authorization header for the help centre's pages, or the token flow's error. */
    public void getAuthorizationHeader(final ZendeskCallback<String> callback) {
        getAccessToken(new PassThroughErrorZendeskCallback<AccessToken>(callback) {
            @Override
            public void onSuccess(AccessToken accessToken) {
                callback.onSuccess(getBearerAuthorizationHeader(accessToken));
            }
        });
    }
}
