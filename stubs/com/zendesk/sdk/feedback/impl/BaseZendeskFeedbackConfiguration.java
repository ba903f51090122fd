// Stand-in for the Zendesk SDK (only its storage and BaseProvider files are in the tree): the
// contact configuration the app gives ZendeskConfig; it names the subject of new requests.
package com.zendesk.sdk.feedback.impl;

public abstract class BaseZendeskFeedbackConfiguration {

    public abstract String getRequestSubject();
}
