// Stand-in for the Zendesk SDK (only its storage and BaseProvider files are in the tree): the
// mobile settings of the Zendesk account, kept as JSON by SdkSettingsStorage.
package com.zendesk.sdk.model.settings;

public class MobileSettings {

    private SdkSettings sdk;

    public MobileSettings(SdkSettings sdk) {
        this.sdk = sdk;
    }

    public SdkSettings getSdkSettings() {
        return sdk;
    }
}
