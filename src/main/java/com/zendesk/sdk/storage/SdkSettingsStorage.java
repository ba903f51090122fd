package com.zendesk.sdk.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.zendesk.logger.Logger;
import com.zendesk.sdk.model.settings.MobileSettings;
import com.zendesk.sdk.network.impl.ZendeskGsonProvider;

/**
 * Internal class for holding the stored {@link MobileSettings} for Zendesk.
 * This should not be accessed by the application outside this framework.
 * This should not be modified in the application.
 *
 */
public class SdkSettingsStorage {

    private static final String LOG_TAG = SdkSettingsStorage.class.getSimpleName();

    private static final String MOBILE_SETTINGS_KEY = "mobileconfiguration";
    private static final String PREFERENCES_FILE = "ZendeskConfigStorage";

    private final SharedPreferences mSharedPreferences;

    /* package */ SdkSettingsStorage(Context context) {
        // Unlike the other storages, a null context is not handled here and this line throws.
        mSharedPreferences = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
    }

    /**
     * Checks if there are any stored SDK settings.
     * @return true if there are SDK settings setup, false if there is no configuration setup.
     */
    public boolean hasStoredSdkSettings() {
        return mSharedPreferences.contains(MOBILE_SETTINGS_KEY);
    }

    /**
     * Get settings stored in storage.
     *
     * @return {@link MobileSettings}
     */
    @Nullable
    public MobileSettings getStoredSettings() {

        MobileSettings mobileSettings = null;

        // Deserialisation is checked only for syntax errors; other Gson failures propagate to the
        // caller.
        String mobileSettingsJson = mSharedPreferences.getString(MOBILE_SETTINGS_KEY, null);

        if (mobileSettingsJson != null) {
            Logger.d(LOG_TAG, "Found stored settings");

            Gson gson = ZendeskGsonProvider.INSTANCE.getZendeskGson();

            try {
                mobileSettings = gson.fromJson(mobileSettingsJson, MobileSettings.class);
                Logger.d(LOG_TAG, "Successfully deserialised settings from storage");

            } catch (JsonSyntaxException e) {

                Logger.e(LOG_TAG, "Error deserialising MobileSettings from storage, going to remove stored settings");
                // Corrupt settings are erased so that later reads return null instead of failing
                // again.
                deleteStoredSettings();
            }
        } else {
            Logger.w(LOG_TAG, "No stored configuration was found, returning null settings");
        }

        return mobileSettings;
    }

    /**
     * Sets any received {@link MobileSettings}
     * @param mobileSettings mobileSettings to persisted and available for {@link #getStoredSettings()}
     */
    public void setStoredSettings(MobileSettings mobileSettings) {

        if (mobileSettings == null) {
            Logger.e(LOG_TAG, "Not going to save null MobileSettings, use deleteStoredSettings()");
            return;
        }

        Gson gson = ZendeskGsonProvider.INSTANCE.getZendeskGson();
        String mobileSettingsJson = gson.toJson(mobileSettings);

        mSharedPreferences.edit().putString(MOBILE_SETTINGS_KEY, mobileSettingsJson).apply();

        Logger.d(LOG_TAG, "Successfully saved settings to storage");
    }

    /**
     * Internal method for erasing settings
     */
    public void deleteStoredSettings() {
        Logger.d(LOG_TAG, "Deleting stored settings");
        // This clears the whole preferences file, not just the settings key.
        mSharedPreferences.edit().clear().apply();
    }
}
