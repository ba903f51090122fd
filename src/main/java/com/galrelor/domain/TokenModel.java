package com.galrelor.domain;

/**
 * Body of a token request (OAuth2 resource owner grant).
 */
public class TokenModel {
    /**
     * Snake case grant_type matches the OAuth2 form field. The other names already match.
     */
    private String username;
    private String password;
    private String scope;
    private String grant_type;

    public TokenModel(String username, String password, String scope, String grantType) {
        this.username = username;
        this.password = password;
        this.scope = scope;
        this.grant_type = grantType;
    }
}
