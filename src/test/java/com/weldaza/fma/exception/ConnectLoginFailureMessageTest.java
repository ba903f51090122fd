/*
 * Checks how ConnectLoginFailureMessage classifies a login failure whose "Message" field holds a
 * second, JSON-encoded object with an "error" field. It also checks how a lockout end time is read
 * from that error text.
 */
package com.weldaza.fma.exception;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;

import org.junit.Test;

import java.util.Date;

public class ConnectLoginFailureMessageTest {

    /**
     * Encodes twice: the error goes into an object under "error", and that JSON string becomes the
     * value of "Message". For example, invalid_grant arrives as a Message string that itself
     * contains {"error":"invalid_grant"}.
     */
    private static ConnectLoginFailureMessage parse(String error) {
        String embedded = new Gson().toJson(java.util.Collections.singletonMap("error", error));
        return new Gson().fromJson(new Gson().toJson(java.util.Collections.singletonMap("Message", embedded)),
                ConnectLoginFailureMessage.class);
    }

    @Test
    public void classifiesTheEmbeddedErrorId() {
        assertEquals(ConnectLoginFailureMessage.Type.INVALID_GRANT, parse("invalid_grant").getType());
        assertEquals(ConnectLoginFailureMessage.Type.UNAUTHORIZED_CLIENT, parse("unauthorized_client").getType());
        assertEquals(ConnectLoginFailureMessage.Type.UNKNOWN, parse("server_error").getType());
        // An empty object, with no Message at all, still yields UNKNOWN rather than failing.
        assertEquals(ConnectLoginFailureMessage.Type.UNKNOWN, new Gson().fromJson("{}", ConnectLoginFailureMessage.class).getType());
    }

    @Test
    public void readsTheLockoutEndInPacificTime() {
        // The time in the text is read as Pacific daylight time, seven hours behind UTC, so
        // 7:10:16 PM becomes 02:10:16 UTC on the following day.
        ConnectLoginFailureMessage message = parse("Current User is Locked out until 10/11/2013 7:10:16 PM");
        assertEquals(ConnectLoginFailureMessage.Type.USER_LOCKED_OUT, message.getType());
        // 2013-10-12T02:10:16Z
        assertEquals(new Date(1381543816000L), message.getLockoutExpirationDateTime());
    }
}
