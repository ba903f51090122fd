package com.galrelor.domain.apiModels;

/**
 * Body of the token request that signs in with a Facebook access token.
 */
public class FacebookTokenModel {
    private String token;
    private String scope;
    /**
     * The underscore matches the OAuth "grant_type" key of the token request.
     */
    private String grant_type;

    public FacebookTokenModel(String token, String scope, String grantType) {
        this.token = token;
        this.scope = scope;
        this.grant_type = grantType;
    }
}
