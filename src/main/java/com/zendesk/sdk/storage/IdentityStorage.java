/*
 * Keeps an access token, a user identity and a UUID as strings in one private SharedPreferences
 * file, so they survive app restarts. Tokens and identities are written as JSON through the shared
 * Gson instance. Each identity is saved next to a type string, and getIdentity uses that string to
 * choose the class to deserialise into. When the preferences file is missing because the Context
 * was null, writes are skipped and reads return null, except getUUID, which still returns a fresh
 * random value. Storing an anonymous identity that has an SDK guid overwrites the UUID key, so
 * getUUID then returns that guid.
 */
package com.zendesk.sdk.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.zendesk.logger.Logger;
import com.zendesk.sdk.model.access.AccessToken;
import com.zendesk.sdk.model.access.AnonymousIdentity;
import com.zendesk.sdk.model.access.AuthenticationType;
import com.zendesk.sdk.model.access.Identity;
import com.zendesk.sdk.model.access.JwtIdentity;
import com.zendesk.sdk.network.impl.ZendeskGsonProvider;
import com.zendesk.util.StringUtils;

import java.util.Locale;
import java.util.UUID;

/**
 * Storage class for various identities and access tokens used in the SDK.
 */
public class IdentityStorage implements SdkStorage.UserStorage {

    private static final String LOG_TAG = IdentityStorage.class.getSimpleName();

    private static final String TOKEN_KEY = "stored_token";
    private static final String PREFS_NAME = "zendesk-token";
    private static final String IDENTITY_KEY = "zendesk-identity";
    private static final String IDENTITY_TYPE_KEY = "zendesk-identity-type";
    private static final String UUID_KEY = "uuid";

    private final Gson mGson;
    private final SharedPreferences mStorage;
    private final String BEARER_FORMAT = "Bearer %s";

    /* package */ IdentityStorage(Context context) {
        // A null context leaves mStorage null, and every method below checks for that before
        // touching preferences.
        this.mStorage = context == null ? null : context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (mStorage == null) {
            Logger.w(LOG_TAG, "Storage was not initialised, user token will not be stored.");
        }
        mGson = ZendeskGsonProvider.INSTANCE.getZendeskGson();

    }

    /**
     * Store the access token to local storage
     * @param accessToken the access token
     */
    public void storeAccessToken(AccessToken accessToken) {

        // A null token is ignored rather than treated as a request to remove the stored one, so a
        // previously stored token stays in place.
        if (mStorage == null || accessToken == null) {
            return;
        }

        String accessTokenJson = mGson.toJson(accessToken);
        // apply() updates the in-memory preferences at once, so a following getStoredAccessToken
        // already sees the new JSON even before the disk write finishes.
        mStorage.edit().putString(TOKEN_KEY, accessTokenJson).apply();
    }

    public AccessToken getStoredAccessToken() {

        AccessToken accessToken = null;

        if (mStorage != null) {
            String json = mStorage.getString(TOKEN_KEY, null);

            // hasLength rejects both an absent key (null) and an empty stored string, so neither
            // reaches Gson.
            if (StringUtils.hasLength(json)) {
                accessToken = mGson.fromJson(json, AccessToken.class);
            }
        }

        return accessToken;
    }

    @Nullable
    public String getStoredAccessTokenAsBearerToken() {

        AccessToken accessToken = getStoredAccessToken();

        if (accessToken == null) {
            Logger.w(LOG_TAG, "There is no stored access token, have you initialised an identity and requested an access token?");
        }

        // A stored token "abc" yields "Bearer abc"; Locale.US keeps the formatting independent of
        // the device locale.
        return accessToken == null ? null : String.format(Locale.US, BEARER_FORMAT, accessToken.getAccessToken());
    }

    public String getUUID() {

        String uuid;

        // Without storage, each call generates and returns a different random UUID that is never
        // persisted, so callers cannot rely on it staying stable.
        if (mStorage != null && mStorage.contains(UUID_KEY)) {

            Logger.d(LOG_TAG, "Fetching UUID from preferences store");
            uuid = mStorage.getString(UUID_KEY, "");

        } else {

            Logger.d(LOG_TAG, "Generating new UUID");
            uuid = UUID.randomUUID().toString();

            if (mStorage != null) {
                Logger.d(LOG_TAG, "Storing new UUID in preference store");
                mStorage.edit().putString(UUID_KEY, uuid).apply();
            }

        }

        return uuid;
    }

    public void storeIdentity(Identity identity) {

        if (mStorage == null) {
            Logger.e(LOG_TAG, "Storage is not initialised, will not store the identity");
            return;
        }

        if (identity == null) {
            Logger.e(LOG_TAG, "identity is null, will not store the identity");
            return;
        }

        String json = null;
        String authenticationType = null;
        String guidStored = null;

        // The anonymous branch is the only one that sets guidStored, so JWT identities never
        // change the stored UUID.
        if (identity instanceof AnonymousIdentity) {

            Logger.d(LOG_TAG, "Storing anonymous identity");

            json = mGson.toJson(identity, AnonymousIdentity.class);
            authenticationType = AuthenticationType.ANONYMOUS.getAuthenticationType();

            AnonymousIdentity anonymousIdentity = (AnonymousIdentity) identity;
            guidStored = anonymousIdentity.getSdkGuid();

        } else if (identity instanceof JwtIdentity) {

            Logger.d(LOG_TAG, "Storing jwt identity");

            json = mGson.toJson(identity, JwtIdentity.class);
            authenticationType = AuthenticationType.JWT.getAuthenticationType();

        } else {
            Logger.e(LOG_TAG, "Unknown authentication type, identity will not be stored");
        }

        // json and authenticationType stay null for any other Identity subclass, so nothing is
        // written for it.
        if (StringUtils.hasLength(json) && authenticationType != null) {
            SharedPreferences.Editor editor = mStorage.edit()
                    .putString(IDENTITY_KEY, json)
                    .putString(IDENTITY_TYPE_KEY, authenticationType);

            // A null or empty guid leaves any existing UUID untouched instead of blanking it.
            if (StringUtils.hasLength(guidStored)) {
                editor.putString(UUID_KEY, guidStored);
            }

            editor.apply();
        }
    }

    @Nullable
    public Identity getIdentity() {

        Identity identity = null;

        if (mStorage != null) {
            String json = mStorage.getString(IDENTITY_KEY, null);
            String type = mStorage.getString(IDENTITY_TYPE_KEY, null);

            if (StringUtils.hasLength(json)
                    && StringUtils.hasLength(type)) {

                // Any type string that does not map to JWT or ANONYMOUS falls through to the final
                // else, and the method returns null.
                AuthenticationType authenticationType = AuthenticationType.getAuthType(type);

                // Create type of Identity from JSON
                if (AuthenticationType.JWT == authenticationType) {

                    Logger.d(LOG_TAG, "Loading Jwt identity");
                    identity = mGson.fromJson(json, JwtIdentity.class);

                } else if (AuthenticationType.ANONYMOUS == authenticationType) {

                    Logger.d(LOG_TAG, "Loading Anonymous identity");
                    identity = mGson.fromJson(json, AnonymousIdentity.class);

                } else {
                    Logger.e(LOG_TAG, "Unknown identity type, identity will be null");
                }
            }

        }

        return identity;
    }

    @Nullable
    public Identity anonymiseIdentity() {

        Identity identity = null;

        if (mStorage == null) {
            Logger.e(LOG_TAG, "Cannot anonymise identity as the storage is null");
        } else {

            // The value returned is the identity as loaded before anonymising, not the stripped
            // copy that gets stored.
            identity = getIdentity();

            if (identity == null) {
                Logger.w(LOG_TAG, "Cannot anonymise a null identity.");
            } else if (identity instanceof AnonymousIdentity) {

                AnonymousIdentity anonymousIdentity = (AnonymousIdentity) identity;
                boolean hasNameOrEmail = (StringUtils.hasLength(anonymousIdentity.getEmail())
                    || StringUtils.hasLength(anonymousIdentity.getName()));

                // The identity is rewritten only when it carries a name or email; the rebuilt
                // identity keeps just the external identifier.
                if (hasNameOrEmail) {
                    Identity anonymisedIdentity = new AnonymousIdentity.Builder()
                            .withExternalIdentifier(anonymousIdentity.getExternalId())
                            .build();
                    storeIdentity(anonymisedIdentity);
                }


            } else {
                Logger.d(LOG_TAG, "Identity is not anonymous, no anonymisation is required");
            }

        }

        return identity;
    }

    @Override
    public void clearUserData() {

        if (mStorage != null) {
            // clear() removes every key in this file at once, including the token, identity,
            // identity type and UUID.
            mStorage.edit().clear().apply();
        }
    }

    @Override
    public String getCacheKey() {
        // SdkStorage compares this key when a storage of the same class is registered again, and
        // clears the old instance's data if the keys differ.
        return PREFS_NAME;
    }
}
