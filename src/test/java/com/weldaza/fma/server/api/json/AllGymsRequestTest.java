/*
 * Checks AllGymsRequest: the URL it builds from a client id and how parseResponse maps a JSON gym
 * array to an InitResponse. Two gyms give HAS_MANY_GYMS with each field read, an empty array gives
 * NO_GYMS_AVAILABLE with a null list, and an error object is refused.
 */
package com.weldaza.fma.server.api.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.weldaza.fma.model.InitResponse;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AllGymsRequestTest {

    /** The gym list of a client gives the gyms and how many there are; an error object fails. */
    @Test
    public void gymListGivesGymsAndStatus() throws Exception {
        // The other two constructor arguments are null because only the URL and parsing are
        // exercised. The client id sits in the path between clients and gyms.
        AllGymsRequest request = new AllGymsRequest("abc", null, null);
        assertTrue(request.getUrl(), request.getUrl().endsWith("/clients/abc/gyms"));

        // studio_id is a JSON number read back as an Integer, while id is kept as a string.
        InitResponse many = request.parseResponse("[{\"id\":\"12\",\"studio_id\":7,\"studio\":\"Downtown\","
                + "\"state\":\"CA\"},{\"id\":\"13\",\"studio_id\":7,\"studio\":\"Uptown\",\"state\":\"NY\"}]");
        assertEquals(InitResponse.Status.HAS_MANY_GYMS, many.getStatus());
        assertEquals("12", many.getGyms().get(0).getId());
        assertEquals(Integer.valueOf(7), many.getGyms().get(0).getStudioID());
        assertEquals("Uptown", many.getGyms().get(1).getStudio());
        assertEquals("NY", many.getGyms().get(1).getState());

        InitResponse none = request.parseResponse("[]");
        assertEquals(InitResponse.Status.NO_GYMS_AVAILABLE, none.getStatus());
        assertNull(none.getGyms());

        // An object carrying result true and a message is not parsed but throws JSONException. The
        // AssertionError after the call fails the test if parsing returns normally.
        try {
            request.parseResponse("{\"result\":true,\"message\":\"denied\"}");
            throw new AssertionError("error object accepted");
        } catch (JSONException expected) {
        }
    }
}
