/*
 * Checks the login flows of MBAuth without a network. setUp puts a RecordingRequestQueue into the
 * shared MbDataService, and each test reads the captured request's JSON body, answers it with a
 * Token, and then checks what reached the listener and what MBAuth now holds. Answers are
 * delivered on the calling thread, so these checks can follow the answer directly.
 */
package com.galrelor.data.services;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galrelor.data.services.http.services.MbDataService;
import com.galrelor.dexus.util.util.SafeGson;
import com.galrelor.domain.Token;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MBAuthTest {

    private RecordingRequestQueue queue;
    /**
     * JUnit makes a new instance for each test, so this list starts empty every time; the listener
     * below appends each delivered token.
     */
    private final List<Token> received = new ArrayList<>();
    private final Response.Listener<Token> listener = received::add;
    private final Response.ErrorListener errorListener = (VolleyError error) -> { };

    /**
     * Builds a Token from JSON with access_token, refresh_token and expires_in, the refresh token
     * being the access token prefixed with r-.
     */
    static Token token(String accessToken, long expiresIn) {
        return SafeGson.fromJson("{\"access_token\":\"" + accessToken + "\",\"refresh_token\":\"r-" + accessToken
                + "\",\"expires_in\":" + expiresIn + "}", Token.class);
    }

    @Before
    public void setUp() {
        queue = new RecordingRequestQueue();
        MbDataService.getServiceInstance().setRequestQueue(queue);
        // The queue is installed on the shared singleton before each test, and the logout listener
        // is cleared so none set elsewhere runs during the test.
        MBAuth.setLogoutListener(null);
    }

    @Test
    public void passwordLoginSignsInAndAnAccessTokenSignsOut() throws Exception {
        MBAuth.login("a@b.com", "secret", listener, errorListener);

        assertEquals(1, queue.added.size());
        String body = RecordingRequestQueue.body(queue.added.get(0));
        assertTrue(body, body.contains("\"grant_type\":\"password\"") && body.contains("\"username\":\"a@b.com\""));
        Token userToken = token("user", 3600);
        // Answering hands the token to the listener before it returns and leaves the user logged
        // in.
        RecordingRequestQueue.answer(queue.added.get(0), userToken);

        assertSame(userToken, received.get(0));
        assertTrue(MBAuth.isLoggedIn());

        // Setting an app access token afterwards replaces the user token, so the user counts as
        // logged out.
        MBAuth.setAccessToken(token("app", 3600));
        assertFalse(MBAuth.isLoggedIn());
    }

    @Test
    public void subscriberLoginHandsOverTheTokenWithoutSigningIn() throws Exception {
        MBAuth.setAccessToken(token("app", 3600));

        // The subscriber id goes into the request body as a string.
        MBAuth.subscriberLogin("client", "secret", "-99", listener, errorListener);
        assertTrue(RecordingRequestQueue.body(queue.added.get(0)).contains("\"subscriber_id\":\"-99\""));
        RecordingRequestQueue.answer(queue.added.get(0), token("subscriber", 3600));

        // The subscriber token only reaches the listener; the stored token stays the app one and
        // nobody is logged in.
        assertEquals("subscriber", received.get(0).getAccess_token());
        assertFalse(MBAuth.isLoggedIn());
        assertEquals("app", MBAuth.getUserToken().getAccess_token());
    }

    @Test
    public void facebookLoginSignsInWithTheFacebookGrant() throws Exception {
        MBAuth.loginWithFacebook("fb-token", listener, errorListener);

        String body = RecordingRequestQueue.body(queue.added.get(0));
        // The third-party token goes into the body under token, and the answer signs the user in
        // just as the password login does.
        assertTrue(body, body.contains("\"grant_type\":\"facebooktoken\"") && body.contains("\"token\":\"fb-token\""));
        RecordingRequestQueue.answer(queue.added.get(0), token("fb-user", 3600));

        assertTrue(MBAuth.isLoggedIn());
        assertEquals("fb-user", MBAuth.getUserToken().getAccess_token());
    }
}
