// Stand-in for the Zendesk SDK (only its storage and BaseProvider files are in the tree): a
// callback whose errors go on to another callback (if any); subclasses handle the success.
package com.zendesk.sdk.network.impl;

import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ZendeskCallback;

public abstract class PassThroughErrorZendeskCallback<T> extends ZendeskCallback<T> {

    private final ZendeskCallback<?> callback;

    public PassThroughErrorZendeskCallback(ZendeskCallback<?> callback) {
        this.callback = callback;
    }

    @Override
    public void onError(ErrorResponse error) {
        if (callback != null) {
            callback.onError(error);
        }
    }
}
