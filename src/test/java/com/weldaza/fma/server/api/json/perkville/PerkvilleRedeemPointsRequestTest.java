package com.weldaza.fma.server.api.json.perkville;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.android.volley.Request;
import com.weldaza.fma.constants.ApplicationConstants;
import com.weldaza.fma.model.PKVErrorCode;
import com.weldaza.fma.model.PKVRedeemPointsResponse;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PerkvilleRedeemPointsRequestTest {

    /**
     * Redeeming posts the perk for the e-mail to the business's vouchers with the gym's Perkville
     * login; a refusal for lack of points is told apart from other errors.
     */
    @Test
    public void redeemRequestAndReplies() throws Exception {
        PerkvilleRedeemPointsRequest request = new PerkvilleRedeemPointsRequest("ann@example.com", "7", "51", "12",
                "gym", "secret", null, null);
        assertEquals(ApplicationConstants.PKV_API_URI + "businesses/12/vouchers/", request.getUrl());
        assertEquals(Request.Method.POST, request.getMethod());
        JSONObject body = new JSONObject(new String(request.getBody(), "UTF-8"));
        assertEquals("ann@example.com", body.getString("email"));
        assertEquals("7", body.getString("perk_id"));
        assertEquals("51", body.getString("location_id"));
        assertEquals("Basic " + Base64.encodeToString("gym:secret".getBytes(), Base64.NO_WRAP),
                request.getHeaders().get("Authorization"));

        assertTrue(request.parseResponse("{\"status\":\"success\"}").isSuccess());

        PKVRedeemPointsResponse refused = request.parseResponse("{\"status\":\"failure\",\"errors\":"
                + "[{\"code\":\"NOT_ENOUGH_POINTS\",\"message\":\"Not enough points\"}]}");
        assertFalse(refused.isSuccess());
        assertEquals(PKVErrorCode.PKVErrorCodes.PKVNotEnoughPointsError, refused.getErrors().get(0).getCodeType());
        assertEquals("Not enough points", refused.getErrors().get(0).getMessage());
    }
}
