package com.galrelor.data.services;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.Response;
import com.galrelor.contracts.interfaces.TaskCallback;
import com.galrelor.data.services.http.services.MbDataService;
import com.galrelor.dexus.util.util.SafeGson;
import com.galrelor.domain.Token;
import com.galrelor.domain.User;

/**
 * The session: the signed-in user and the token the requests carry, which is either an app-level
 * access token (state Access, anonymous) or a user token (state User, signed in). Both are written
 * to the app's preferences on every change and read back by init, so a session survives a restart.
 */
public class MBAuth {

    private static final String PREFS_NAME = "MBAuth";
    private static final String PREFS_USER_KEY = "user";
    private static final String PREFS_TOKEN_KEY = "token";

    private static SharedPreferences preferences;
    private static User user;
    private static Token token;
    private static TaskCallback<Void> logoutListener;

    /**
     * Restores the stored user and token.
     */
    public static synchronized void init(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        user = SafeGson.fromJson(preferences.getString(PREFS_USER_KEY, null), User.class);
        token = SafeGson.fromJson(preferences.getString(PREFS_TOKEN_KEY, null), Token.class);
    }

    public static synchronized User getUser() {
        return user;
    }

    public static synchronized void setUser(User newUser) {
        user = newUser;
        store(PREFS_USER_KEY, newUser);
    }

    /**
     * The token the requests carry, whatever its state; null when there is none.
     */
    public static synchronized Token getUserToken() {
        return token;
    }

    /**
     * Stores a signed-in user's token.
     */
    public static void setToken(Token newToken) {
        setToken(newToken, Token.TokenState.User);
    }

    public static synchronized void setToken(Token newToken, Token.TokenState state) {
        if (newToken != null) {
            newToken.setState(state);
        }
        token = newToken;
        store(PREFS_TOKEN_KEY, newToken);
    }

    /**
     * Stores an app-level token, which ends any signed-in state.
     */
    public static void setAccessToken(Token accessToken) {
        setToken(accessToken, Token.TokenState.Access);
    }

    public static synchronized boolean isLoggedIn() {
        return token != null && token.getState() == Token.TokenState.User;
    }

    /**
     * Signs in with the password grant; on success the token is kept as the user token before the
     * listener is called.
     */
    public static void login(String username, String password, final Response.Listener<Token> listener, Response.ErrorListener errorListener) {
        MbDataService.getServiceInstance().loadTokenService().getUserToken(username, password, new Response.Listener<Token>() {
            @Override
            public void onResponse(Token response) {
                setToken(response, Token.TokenState.User);
                listener.onResponse(response);
            }
        }, errorListener);
    }

    /**
     * Checks a studio client's credentials. The token is only handed to the listener: a subscriber
     * is not signed in until converted to a Connect user.
     */
    public static void subscriberLogin(String username, String password, String subscriberId, Response.Listener<Token> listener, Response.ErrorListener errorListener) {
        MbDataService.getServiceInstance().loadTokenService().getUserSubscriberToken(username, password, subscriberId, listener, errorListener);
    }

    /**
     * Signs in with a Facebook access token; on success the token is kept as the user token.
     */
    public static void loginWithFacebook(String facebookToken, final Response.Listener<Token> listener, Response.ErrorListener errorListener) {
        MbDataService.getServiceInstance().loadTokenService().getFacebookToken(facebookToken, new Response.Listener<Token>() {
            @Override
            public void onResponse(Token response) {
                setToken(response, Token.TokenState.User);
                listener.onResponse(response);
            }
        }, errorListener);
    }

    /**
     * Clears the user and the token, here and in storage, then tells the logout listener.
     */
    public static void logout() {
        TaskCallback<Void> listener;
        synchronized (MBAuth.class) {
            user = null;
            token = null;
            store(PREFS_USER_KEY, null);
            store(PREFS_TOKEN_KEY, null);
            listener = logoutListener;
        }
        if (listener != null) {
            listener.onTaskComplete(null);
        }
    }

    public static synchronized void setLogoutListener(TaskCallback<Void> listener) {
        logoutListener = listener;
    }

    private static void store(String key, Object value) {
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (value == null) {
                editor.remove(key);
            } else {
                editor.putString(key, SafeGson.toJson(value));
            }
            editor.apply();
        }
    }
}
