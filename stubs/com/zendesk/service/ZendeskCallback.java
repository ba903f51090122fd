// Stand-in for the Zendesk SDK (only its storage and BaseProvider files are in the tree): the
// result callback of the SDK's calls.
package com.zendesk.service;

public abstract class ZendeskCallback<T> {

    public abstract void onSuccess(T result);

    public abstract void onError(ErrorResponse error);
}
