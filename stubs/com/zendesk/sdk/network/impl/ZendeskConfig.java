// Stand-in for the Zendesk SDK (only its storage and BaseProvider files are in the tree): the SDK
// configuration. init keeps the Zendesk URL, app id and OAuth client id, starts SdkStorage and
// reports back on the main thread. The mobile settings are those stored by SdkSettingsStorage; as
// this stand-in does not fetch them, anonymous authentication (the only kind the app uses) applies
// until some are stored.
package com.zendesk.sdk.network.impl;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.zendesk.sdk.feedback.impl.BaseZendeskFeedbackConfiguration;
import com.zendesk.sdk.model.access.AuthenticationType;
import com.zendesk.sdk.model.access.Identity;
import com.zendesk.sdk.model.settings.MobileSettings;
import com.zendesk.sdk.model.settings.SdkSettings;
import com.zendesk.sdk.storage.IdentityStorage;
import com.zendesk.sdk.storage.SdkStorage;
import com.zendesk.service.ErrorResponseAdapter;
import com.zendesk.service.ZendeskCallback;

public enum ZendeskConfig {

    INSTANCE;

    private String zendeskUrl;
    private String applicationId;
    private String oauthClientId;
    private boolean initialized;

    public void init(Context context, final String zendeskUrl, String applicationId, String oauthClientId,
                     final ZendeskCallback<String> callback) {
        Handler handler = new Handler(Looper.getMainLooper());
        if (TextUtils.isEmpty(zendeskUrl) || TextUtils.isEmpty(applicationId) || TextUtils.isEmpty(oauthClientId)) {
            initialized = false;
            if (callback != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(new ErrorResponseAdapter("Zendesk URL, application id and OAuth client id are all required"));
                    }
                });
            }
            return;
        }
        this.zendeskUrl = zendeskUrl;
        this.applicationId = applicationId;
        this.oauthClientId = oauthClientId;
        SdkStorage.INSTANCE.init(context);
        initialized = true;
        if (callback != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess(zendeskUrl);
                }
            });
        }
    }

    public boolean isInitialized() {
        return initialized;
    }

    public String getZendeskUrl() {
        return zendeskUrl;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getOauthClientId() {
        return oauthClientId;
    }

    /** The app never turns on COPPA mode, so identities are kept as they are given. */
    public boolean isCoppaEnabled() {
        return false;
    }

    public MobileSettings getSettings() {
        MobileSettings settings = SdkStorage.INSTANCE.settings().getStoredSettings();
        return settings != null ? settings : new MobileSettings(new SdkSettings(AuthenticationType.ANONYMOUS));
    }

    /**
     * Stores the identity of the user. When it differs from the stored one, the stored user data
     * (with the access token of the previous identity) is cleared first.
     */
    public void setIdentity(Identity identity) {
        IdentityStorage storage = SdkStorage.INSTANCE.identity();
        Gson gson = ZendeskGsonProvider.INSTANCE.getZendeskGson();
        Identity stored = storage.getIdentity();
        if (stored != null && (identity == null || stored.getClass() != identity.getClass()
                || !gson.toJson(stored).equals(gson.toJson(identity)))) {
            storage.clearUserData();
        }
        storage.storeIdentity(identity);
    }

    /** The help centre's screen has no contact button, so the configuration is not kept. */
    public void setContactConfiguration(BaseZendeskFeedbackConfiguration configuration) {
    }
}
