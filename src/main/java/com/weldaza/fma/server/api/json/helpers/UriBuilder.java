/*
 * Builds relative request paths as static, stateless string functions. Ids are joined in as given.
 * Paths with a numeric part go through String.format with Locale.US, so the digits stay ASCII
 * under any device locale.
 */
package com.weldaza.fma.server.api.json.helpers;

import java.util.Locale;

/**
 * Relative paths of the engage JSON API; FmaRequest puts the engage endpoint (ending in '/')
 * before them.
 */
public class UriBuilder {

    public static String buildRelativeAllGymUri(String clientId) {
        return "clients/" + clientId + "/gyms";
    }

    public static String buildRelativeCheckUserUri(String clientId, int versionCode) {
        return String.format(Locale.US, "clients/%1$s/check_user/%2$d", clientId, versionCode);
    }

    public static String buildRelativeGymUri(String gymId) {
        return "gyms/" + gymId;
    }

    public static String buildRelativePromosUri(String gymId, long promoGroupId) {
        // For gym "7" and group 3 the result is gyms/7/promos_groups/3/promos.
        return String.format(Locale.US, "gyms/%1$s/promos_groups/%2$d/promos", gymId, promoGroupId);
    }

    public static String buildRelativeGCMRegisterDeviceUri() {
        return "gcm/register_device";
    }

    public static String buildRelativeGCMUnRegisterDeviceUri() {
        return "gcm/unregister_device";
    }

    public static String buildRelativeGCMReadMessageUri() {
        return "gcm/read_message";
    }

    public static String buildRelativeGCMGetMessagesUri(String gymId, String gcmId, int page) {
        // The page is the last segment: gym "7", id "g" and page 2 give gcm/messages/7/g/2.
        return String.format(Locale.US, "gcm/messages/%1$s/%2$s/%3$d", gymId, gcmId, page);
    }
}
