/*
 * Tests how MbDataService refreshes an expired token, using a RecordingRequestQueue that records
 * requests instead of sending them. RecordingRequestQueue.answer then delivers a chosen response
 * to a recorded request. The tests check which requests go out, the headers they carry, and what
 * MBAuth holds afterwards.
 */
package com.galrelor.data.services.http.services;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galrelor.connect.utils.ApiCallUtils;
import com.galrelor.data.services.MBAuth;
import com.galrelor.data.services.RecordingRequestQueue;
import com.galrelor.dexus.util.util.SafeGson;
import com.galrelor.domain.Token;
import com.galrelor.domain.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MbDataServiceTest {

    private RecordingRequestQueue queue;
    private MbDataService service;
    private final List<VolleyError> errors = new ArrayList<>();

    /**
     * Builds the Token from JSON, with the refresh token being "r-" plus the access token; for
     * example, token("old", 0) has access "old", refresh "r-old" and expires_in 0.
     */
    private static Token token(String accessToken, long expiresIn) {
        return SafeGson.fromJson("{\"access_token\":\"" + accessToken + "\",\"refresh_token\":\"r-" + accessToken
                + "\",\"expires_in\":" + expiresIn + "}", Token.class);
    }

    @Before
    public void setUp() {
        queue = new RecordingRequestQueue();
        service = MbDataService.getServiceInstance();
        // Each test gets a fresh recording queue, so nothing reaches the network.
        service.setRequestQueue(queue);
        MBAuth.setLogoutListener(null);
    }

    /**
     * Successes are ignored and errors are collected in errors for the assertions.
     */
    private void getUserData() {
        service.loadUserService().getUserData(new Response.Listener<User>() {
            @Override
            public void onResponse(User response) {
            }
        }, errors::add);
    }

    @Test
    public void expiredTokenIsRefreshedBeforeTheRequestsGoOut() throws Exception {
        MBAuth.setToken(token("old", 0));

        getUserData();
        getUserData();

        // With the token expired, the two user requests are held back and only the refresh request
        // is queued.
        assertEquals(1, queue.added.size());
        Request<?> refresh = queue.added.get(0);
        assertEquals(ApiCallUtils.getGenerateTokenURL(), refresh.getUrl());
        assertTrue(refresh.getHeaders().get(MbDataService.AUTHORIZATION_HEADER_KEY).startsWith("Basic "));
        // The refresh uses Basic authorization and sends the old refresh token in its body.
        assertTrue(RecordingRequestQueue.body(refresh).contains("\"refresh_token\":\"r-old\""));

        RecordingRequestQueue.answer(refresh, token("new", 3600));

        // The new token releases both held requests, so the count goes from 1 to 3.
        assertEquals(3, queue.added.size());
        for (Request<?> request : queue.added.subList(1, 3)) {
            assertEquals("Bearer new", request.getHeaders().get(MbDataService.AUTHORIZATION_HEADER_KEY));
        }
        assertEquals("new", MBAuth.getUserToken().getAccess_token());
        assertTrue(MBAuth.isLoggedIn());
    }

    @Test
    public void refreshWithoutTokenLogsOutAndFailsTheRequest() {
        // An array, so that the lambda can set the flag.
        final boolean[] loggedOut = {false};
        MBAuth.setLogoutListener(result -> loggedOut[0] = true);
        MBAuth.setUser(new User());
        MBAuth.setToken(token("old", 0));

        getUserData();
        // Answering the refresh with null logs out, clears the user and fails the held request
        // with status 401.
        RecordingRequestQueue.answer(queue.added.get(0), null);

        assertTrue(loggedOut[0]);
        assertFalse(MBAuth.isLoggedIn());
        assertNull(MBAuth.getUser());
        assertEquals(401, errors.get(0).networkResponse.statusCode);
    }
}
