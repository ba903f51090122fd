/*
 * Checks JsonUtil.throwExceptionIfError, which looks at a parsed server reply and throws
 * ApplicationException for an error reply. errorOf turns the throw into a return value, null when
 * the reply passes, so each case needs only one assertion.
 */
package com.weldaza.fma.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.weldaza.fma.exception.ApplicationException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonUtilTest {

    private static ApplicationException errorOf(Object json) {
        try {
            JsonUtil.throwExceptionIfError(json);
        } catch (ApplicationException e) {
            return e;
        }
        return null;
    }

    @Test
    public void resultFlagMarksAnErrorReplyWithItsMessage() throws Exception {
        // A true result flag marks an error. The code is the fixed unexpected-response code, and
        // the message is the reply's own message.
        ApplicationException e = errorOf(new JSONObject("{\"result\": true, \"message\": \"Gym not found\"}"));
        assertEquals("FMA.UnexpectedServerResponse", e.getErrorCode());
        assertEquals("Gym not found", e.getErrorMessage());

        // A false flag and an object with no flag at all both pass.
        assertEquals(null, errorOf(new JSONObject("{\"result\": false, \"gyms\": []}")));
        assertEquals(null, errorOf(new JSONObject("{\"id\": 7}")));
    }

    @Test
    public void onlyObjectsAndArraysAreReplies() throws Exception {
        // A JSON array passes; any other kind of value, such as a plain string, fails with the
        // generic message.
        assertEquals(null, errorOf(new JSONArray("[1, 2]")));
        assertEquals("Unexpected server response", errorOf("<html>").getErrorMessage());
        try {
            // The cast selects the JSONObject overload, and a null reply is refused with the
            // generic message too.
            JsonUtil.throwExceptionIfError((JSONObject) null);
            fail();
        } catch (ApplicationException e) {
            assertEquals("Unexpected server response", e.getErrorMessage());
        }
    }
}
