// Stand-in for the Zendesk SDK (only its storage and BaseProvider files are in the tree): the
// user identity behind Zendesk requests (anonymous or JWT).
package com.zendesk.sdk.model.access;

public interface Identity {
}
