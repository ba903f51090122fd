package com.zendesk.sdk.network.impl;

import com.zendesk.logger.Logger;
import com.zendesk.sdk.model.access.AccessToken;
import com.zendesk.sdk.model.access.AnonymousIdentity;
import com.zendesk.sdk.model.access.AuthenticationType;
import com.zendesk.sdk.model.access.Identity;
import com.zendesk.sdk.model.access.JwtIdentity;
import com.zendesk.sdk.model.settings.SdkSettings;
import com.zendesk.sdk.storage.SdkStorage;
import com.zendesk.service.ErrorResponseAdapter;
import com.zendesk.service.ZendeskCallback;
import com.zendesk.util.StringUtils;

import java.util.Locale;

/**
 * <p>Internal provider class.
 * This serves as the context for all the other internal providers, which need to know how to handle their Principal</p>
 */
/* package */ abstract class BaseProvider {

    private static final String LOG_TAG = "BaseProvider";
    private static final String BEARER_FORMAT = "Bearer %s";
    private final ZendeskAccessService mAccessService;

    /**
     * Throws a {@link ConfigurationRuntimeException} if Zendesk has not been initialised.
     */
    /* package */ BaseProvider() {

        // Fails fast at construction so every subclass can rely on the configuration, the Zendesk
        // URL and the settings existing.
        if (!ZendeskConfig.INSTANCE.isInitialized()) {
            throw new ConfigurationRuntimeException("Configuration exception. Check if you have initialized Zendesk properly?");
        }

        this.mAccessService = new ZendeskAccessService(ZendeskConfig.INSTANCE.getZendeskUrl());
    }

    String getBearerAuthorizationHeader(AccessToken accessToken) {
        // A null token still yields a header, with the literal text "null" after "Bearer ", rather
        // than throwing.
        return String.format(Locale.US, BEARER_FORMAT, accessToken == null ? null : accessToken.getAccessToken());
    }

    /**
     * Runs co-ordination logic behind tasks that require a valid AccessToken.
     * <p>
     *     Logic order is followed like so:
     *     <p>
     *         <ol>
     *         <li>If we have a stored access token, use that.</li>
     *         <li>If we do not have a stored access token.</li>
     *             <ol>
     *             <li>Get access token if anonymous</li>
     *             <li>else get the JWT</li>
     *             <li>else the app has no authentication method as no mobile client identity provided, erase settings</li>
     *             </ol>
     *         </ol>
     *     </p>
     * </p>
     * @param callback callback
     */
    void getAccessToken(final ZendeskCallback<AccessToken> callback) {

        AccessToken storedAccessToken = SdkStorage.INSTANCE.identity().getStoredAccessToken();

        // With a null callback the stored token is not used and control falls through, so a fresh
        // token is still requested.
        if (storedAccessToken != null) {

            Logger.d(LOG_TAG, "We have a stored access token so we will use that.");

            if (callback != null) {
                callback.onSuccess(storedAccessToken);
                return;
            }

        }

        Logger.d(LOG_TAG, "We do not have a stored access token.");

        // The identity and the authentication type from the settings must agree; a mismatch, such
        // as a JWT identity with anonymous settings, goes to the error branch.
        Identity identity = SdkStorage.INSTANCE.identity().getIdentity();
        SdkSettings sdkSettings = ZendeskConfig.INSTANCE.getSettings().getSdkSettings();
        AuthenticationType type = sdkSettings.getAuthentication();

        // Get anonymous access token
        if (AuthenticationType.ANONYMOUS == type && identity instanceof AnonymousIdentity) {
            Logger.d(LOG_TAG, "Requesting an access token for anonymous identity.");

            // On success the token is stored before the caller is told, so a later call to
            // getAccessToken finds it without a network request. Errors pass straight to the
            // caller.
            mAccessService.getAuthTokenViaMobileSDK(identity, new PassThroughErrorZendeskCallback<AccessToken>(callback) {
                @Override
                public void onSuccess(AccessToken accessToken) {
                    SdkStorage.INSTANCE.identity().storeAccessToken(accessToken);
                    if (callback != null) {
                        callback.onSuccess(accessToken);
                    }
                }
            });

        // Use JWT to get access token
        } else if (AuthenticationType.JWT == type && identity instanceof JwtIdentity) {

            Logger.d(LOG_TAG, "Requesting an access token for jwt identity.");
            JwtIdentity jwtIdentity = (JwtIdentity) identity;
            // A JWT identity with no user identifier cannot be exchanged, so the call stops here
            // and nothing is stored or erased.
            if (StringUtils.isEmpty(jwtIdentity.getJwtUserIdentifier())) {
                Logger.e(LOG_TAG, "The jwt user identifier is null or empty. We cannot proceed to get an access token");
                if (callback != null) {
                    callback.onError(new ErrorResponseAdapter("The jwt user identifier is null or empty. We cannot proceed to get an access token"));
                }
            } else {

                mAccessService.getAuthTokenViaJWT(identity, new PassThroughErrorZendeskCallback<AccessToken>(callback) {
                    @Override
                    public void onSuccess(AccessToken accessToken) {
                        SdkStorage.INSTANCE.identity().storeAccessToken(accessToken);
                        if (callback != null) {
                            callback.onSuccess(accessToken);
                        }
                    }
                });
            }

        } else {
            // Auth type failed, erase settings
            SdkStorage.INSTANCE.settings().deleteStoredSettings();

            // The settings were already deleted above, so the error is logged after stored
            // settings are gone.
            AuthenticationLoggerHelper helper = new AuthenticationLoggerHelper(type, identity);
            String errorMessage = helper.getLogMessage();

            Logger.e(LOG_TAG, errorMessage);
            if (callback != null) {
                callback.onError(new ErrorResponseAdapter(errorMessage));
            }
        }
    }
}
