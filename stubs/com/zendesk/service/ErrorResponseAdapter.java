// Stand-in for the Zendesk SDK (only its storage and BaseProvider files are in the tree): an
// ErrorResponse made from a message.
package com.zendesk.service;

public class ErrorResponseAdapter implements ErrorResponse {

    private final String reason;

    public ErrorResponseAdapter(String reason) {
        this.reason = reason;
    }

    @Override
    public String getReason() {
        return reason;
    }

    @Override
    public String toString() {
        return reason;
    }
}
