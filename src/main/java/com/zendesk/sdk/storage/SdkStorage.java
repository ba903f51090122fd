package com.zendesk.sdk.storage;

import android.content.Context;
import android.support.annotation.NonNull;

import com.zendesk.logger.Logger;
import com.zendesk.sdk.network.impl.ZendeskConfig;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Storage for the Zendesk SDK.
 *
 * @see com.zendesk.sdk.model.access.JwtIdentity
 * @see com.zendesk.sdk.model.access.AnonymousIdentity
 */
public enum SdkStorage {

    INSTANCE;

    private static final String LOG_TAG = SdkStorage.class.getSimpleName();

    /**
     * The set keeps insertion order and its individual calls are synchronized, but iterating over
     * it still needs the lock on the set.
     */
    private final Set<UserStorage> mUserStorage = Collections.synchronizedSet(new LinkedHashSet<UserStorage>());

    private Context mContext;

    /**
     * Initialise storage.
     *
     * @param context the application context.
     */
    public void init(Context context) {

        if (context != null) {
            this.mContext = context.getApplicationContext();
            // Anonymise identity before other user stores get init
            if (ZendeskConfig.INSTANCE.isCoppaEnabled()) {
                identity().anonymiseIdentity();
            }

            registerUserStorage(new RequestStorage(mContext));
            registerUserStorage(new IdentityStorage(mContext));

        } else {
            Logger.w(LOG_TAG, "A null context was passed, storage won't work.");
        }
    }

    /**
     * Gets an instance of {@link RequestStorage}.
     *
     * @return an instance of {@link RequestStorage}.
     */
    @NonNull
    public RequestStorage requests() {
        // Each call builds a new wrapper over the same preferences file. With a null context from
        // init, the returned wrapper does nothing.
        return new RequestStorage(mContext);
    }

    /**
     * Gets an instance of {@link SdkSettingsStorage}.
     *
     * @return an instance of {@link SdkSettingsStorage}.
     */
    @NonNull
    public SdkSettingsStorage settings() {
        // This throws if init was never given a context, because SdkSettingsStorage does not
        // accept a null context.
        return new SdkSettingsStorage(mContext);
    }

    /**
     * Gets an instance of {@link IdentityStorage}.
     *
     * @return an instance of {@link IdentityStorage}.
     */
    @NonNull
    public IdentityStorage identity() {
        return new IdentityStorage(mContext);
    }

    /**
     * Registers a {@link UserStorage} so that it is cleared along with the other user storages.
     *
     * An already registered instance of the same class is replaced by the new one. If its cache key
     * differs from the new one, {@link UserStorage#clearUserData()} is called on it first.
     * Instances of different classes all stay registered until {@link #clearUserData()} is called.
     *
     * @param userStorage user storage to add to SDKs internals which can only get tossed by calling {@link #clearUserData()}
     */
    public void registerUserStorage(UserStorage userStorage) {

        if (mUserStorage == null) {
            Logger.e(LOG_TAG, "Additional storage set is null, returning...");
            return;
        }

        if (userStorage == null) {
            Logger.e(LOG_TAG, "Supplied UserStorage is null, returning...");
            return;
        }

        // Matching is by exact runtime class, so at most one instance of each class stays
        // registered. A subclass counts as a different class.
        synchronized (mUserStorage) {
            boolean classAlreadyExists = false;
            Iterator<UserStorage> iterator = mUserStorage.iterator();

            while (iterator.hasNext() && !classAlreadyExists) {
                UserStorage storage = iterator.next();

                if (storage != null && storage.getClass().equals(userStorage.getClass())) {
                    Logger.d(LOG_TAG, "There is already an instance of %s registered, will not add a duplicate", userStorage.getClass().getSimpleName());

                    classAlreadyExists = true;

                    // Old data is wiped only when the cache key changes. With the same key the new
                    // instance takes over the old data.
                    boolean userDataMustBeWiped = !storage.getCacheKey().equals(userStorage.getCacheKey());
                    if(userDataMustBeWiped) {
                        storage.clearUserData();
                    }

                    iterator.remove();
                }
            }
        }

        // The add happens outside the lock, so a call at the same time can insert a second
        // instance of the same class.
        boolean modified = mUserStorage.add(userStorage);
        Logger.d(LOG_TAG, "Additional user storage size %s, modified %s", mUserStorage.size(), modified);
    }

    /**
     * Clear the data from all locally persisted user storage instances and unregister them.
     */
    public void clearUserData() {

        if (mUserStorage == null) {
            Logger.w(LOG_TAG, "Additional user storage is null, returning...");
            return;
        }

        synchronized (mUserStorage) {
            for (UserStorage storage : mUserStorage) {
                if (storage != null) {
                    storage.clearUserData();
                }
            }
        }

        // Every storage is unregistered after it is cleared; they must be registered again before
        // the next clear reaches them.
        mUserStorage.clear();
    }

    /**
     * Get the additional user storage sets.
     *
     * @return the additional user storage.
     */
    public Set<UserStorage> getUserStorage() {
        // This is a read-only view, not a copy, so later registrations show up in it and iterating
        // over it still needs the lock on the set.
        return Collections.unmodifiableSet(mUserStorage);
    }

    public interface UserStorage {

        /**
         * The user data you are storing may change as the user changes, therefore, through the
         * use of the {@link #clearUserData()} method we are providing a hook for you to dispose of
         * any persisted data derived from the previous session.
         *
         * This method is called by {@link SdkStorage#clearUserData()}.
         * Calls to {@link SdkStorage#registerUserStorage(UserStorage)} will trigger this method if
         * there is already a registered {@link UserStorage} instance of the same class with a different cache key {@link #getCacheKey()}.
         */
        void clearUserData();

        String getCacheKey();
    }

}
