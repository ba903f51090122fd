// Stand-in for the Zendesk SDK (only its storage and BaseProvider files are in the tree): thrown
// when the SDK is used before ZendeskConfig is initialised.
package com.zendesk.sdk.network.impl;

public class ConfigurationRuntimeException extends RuntimeException {

    public ConfigurationRuntimeException(String message) {
        super(message);
    }
}
