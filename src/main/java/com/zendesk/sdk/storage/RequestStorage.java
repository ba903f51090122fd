package com.zendesk.sdk.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.zendesk.logger.Logger;
import com.zendesk.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Storage class for requests.
 */
public class RequestStorage implements SdkStorage.UserStorage  {

    /**
     * Both the stored request ids and the per-request comment counts live in the
     * "zendesk-authorization" preferences file.
     */
    private static final String LOG_TAG = RequestStorage.class.getSimpleName();

    private static final String PREFS_NAME = "zendesk-authorization";
    private static final String REQUEST_KEY = "stored_requests";

    @Deprecated
    private static final String PREFS_LAST_READ_TIME_KEY_PREFIX = "request-id";
    private static final String PREFS_COMMENT_COUNT_KEY_PREFIX = "request-id-cc";

    private final SharedPreferences mStorage;

    /* package */ RequestStorage(Context context) {
        this.mStorage = context == null ? null : context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (mStorage == null) {
            Logger.w(LOG_TAG, "Storage was not initialised, requests will not be stored.");
        }
    }

    /**
     * Get a list of stored ticket request ids
     * @return a list of request ids
     */
    public List<String> getStoredRequestIds() {

        List<String> requestIds = new ArrayList<>();

        if (mStorage != null) {
            String csv = mStorage.getString(REQUEST_KEY, "");
            if (StringUtils.hasLength(csv)) {
                List<String> storedValues = StringUtils.fromCsv(csv);

                requestIds.addAll(storedValues);
            }
        }

        return requestIds;
    }

    public void storeRequestId(String requestId) {

        // An empty id or missing storage is ignored. Ids already stored are not added again, so
        // the list holds no duplicates.
        if (mStorage == null || !StringUtils.hasLength(requestId)) {
            return;
        }

        List<String> requestIds = getStoredRequestIds();

        boolean changed = !requestIds.contains(requestId);

        if (changed) {
            // Add the new id to the stored list
            requestIds.add(requestId);

            // The whole list is read, appended and rewritten as CSV, so two calls at the same time
            // can lose an id.
            String toStore = StringUtils.toCsvString(requestIds);
            mStorage.edit().putString(REQUEST_KEY, toStore).apply();
        }
    }

    @Deprecated
    public void setLastReadTimestamp(String ticketId, long lastUpdated) {

        String key = getKey(ticketId);
        // Unlike the methods above, this does not check for null storage.
        mStorage.edit().putLong(key, lastUpdated).apply();
    }

    @Deprecated
    public Long getLastReadTimestamp(String ticketId) {

        Long timestamp = null;
        if (ticketId != null) {
            String key = getKey(ticketId);
            // -1 marks a missing value, so a stored timestamp of -1 reads back as null.
            long timeStampValue = mStorage.getLong(key, -1);

            if (timeStampValue != -1) {
                timestamp = timeStampValue;
            }
        }

        return timestamp;
    }

    /**
     * Store / update the comment count for the request identifier provided.
     *
     * @param requestId the request identifier
     * @param commentCount the number of comments on the request
     */
    public void setCommentCount(String requestId, int commentCount) {

        // Negative counts are rejected, which keeps -1 free to mean "not stored" in
        // getCommentCount.
        if (!StringUtils.hasLength(requestId) || commentCount < 0) {
            Logger.d(LOG_TAG, "Invalid requestId or commentCount provided");
            return;
        }

        String key = getCommentCountKey(requestId);
        mStorage.edit().putInt(key, commentCount).apply();
    }

    /**
     * Get a saved comment count for a request if it had been saved previously found under
     * the key {@link #PREFS_COMMENT_COUNT_KEY_PREFIX}
     *
     * @param ticketId the request identifier
     * @return a saved comment count for a request, if found, else null
     */
    public Integer getCommentCount(String ticketId) {

        Integer commentCount = null;

        if (!StringUtils.hasLength(ticketId)) {
            Logger.d(LOG_TAG, "Invalid requestId provided");
            return null;
        }

        String key = getCommentCountKey(ticketId);
        int storedCommentCount = mStorage.getInt(key, -1);

        if (storedCommentCount != -1) {
            commentCount = storedCommentCount;
        }

        return commentCount;
    }

    private String getCommentCountKey(String requestId) {
        // For request "42" the key is "request-id-cc-42".
        return String.format(Locale.US, "%s-%s", PREFS_COMMENT_COUNT_KEY_PREFIX, requestId);
    }

    @Deprecated
    private String getKey(String ticketId) {
        // For ticket "42" the key is "request-id-42". The comment-count keys start with the same
        // prefix, but the extra "cc" keeps the two kinds of key apart.
        return PREFS_LAST_READ_TIME_KEY_PREFIX + "-" + ticketId;
    }

    @Override
    public void clearUserData() {

        if (mStorage != null) {
            mStorage.edit().clear().apply();
        }
    }

    @Override
    public String getCacheKey() {
        return PREFS_NAME;
    }
}
