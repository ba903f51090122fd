// Stand-in for the Zendesk SDK (only its storage and BaseProvider files are in the tree): the
// error handed to ZendeskCallback.onError.
package com.zendesk.service;

public interface ErrorResponse {

    String getReason();
}
