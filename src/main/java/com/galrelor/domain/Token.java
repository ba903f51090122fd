package com.galrelor.domain;

/**
 * OAuth2 token from the token endpoint. The issue time is taken when the token is read from the
 * reply (or kept from storage), so it expires expires_in seconds later. The state tells an app-level
 * access token from a signed-in user's token.
 */
public class Token {

    public enum TokenState {
        Access,
        User
    }

    /**
     * The field names are the JSON keys of the token reply.
     */
    private String access_token;
    private String refresh_token;
    private String token_type;
    private long expires_in;
    private long issued_at = System.currentTimeMillis();
    private TokenState state;

    public String getAccess_token() {
        return access_token;
    }

    public String getRefresh_token() {
        return refresh_token;
    }

    public TokenState getState() {
        return state;
    }

    public void setState(TokenState state) {
        this.state = state;
    }

    /**
     * True from the moment its lifetime (expires_in seconds after issue) has passed.
     */
    public boolean isExpired() {
        // expires_in is in seconds and issued_at in milliseconds. A token issued at 1,000,000 with
        // expires_in 3600 expires at 4,600,000. A missing expires_in of 0 makes the token expired
        // at once.
        return System.currentTimeMillis() >= issued_at + expires_in * 1000L;
    }
}
