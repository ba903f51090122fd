package com.galrelor.domain;

/**
 * Body of the request that trades a refresh token for a new token.
 */
public class RefreshTokenModel {
    /**
     * The field names are the OAuth2 parameter names. The grant type is always refresh_token.
     */
    private String refresh_token;
    private String grant_type = "refresh_token";

    public RefreshTokenModel(String refreshToken) {
        this.refresh_token = refreshToken;
    }
}
