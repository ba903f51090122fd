package com.galrelor.domain;

import com.google.gson.annotations.SerializedName;

/**
 * Body of the request that turns a studio client, proven by its subscriber token, into a Connect
 * user with the given password.
 */
public class EngageUser {

    @SerializedName("SubscriberToken")
    private String subscriberToken;

    @SerializedName("Password")
    private String password;

    public EngageUser(Token subscriberToken, String password) {
        // A missing token sends a null subscriber token instead of failing here. The password goes
        // as given.
        this.subscriberToken = subscriberToken != null ? subscriberToken.getAccess_token() : null;
        this.password = password;
    }
}
