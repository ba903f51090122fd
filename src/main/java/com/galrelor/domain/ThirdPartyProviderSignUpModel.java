package com.galrelor.domain;

import com.google.gson.annotations.SerializedName;

/**
 * A social platform ("0" is Facebook) and its access token, to sign up or link an account.
 */
public class ThirdPartyProviderSignUpModel {

    /**
     * The provider is a code held as text, not an enum, and is sent exactly as passed in.
     */
    @SerializedName("Provider")
    private String provider;

    @SerializedName("Token")
    private String token;

    public ThirdPartyProviderSignUpModel(String provider, String token) {
        this.provider = provider;
        this.token = token;
    }
}
