/*
 * Holds one Url value read from JSON, returned unchanged by getUrl.
 */
package com.galrelor.domain;

import com.google.gson.annotations.SerializedName;

public class ProfileImageResponse {

    @SerializedName("Url")
    private String url;

    public String getUrl() {
        return url;
    }
}
