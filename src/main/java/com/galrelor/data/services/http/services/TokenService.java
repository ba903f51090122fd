/*
 * Requests tokens from a single token-generation URL, with the methods differing only in the model
 * they serialize to JSON. The models are a fixed generic one, a fixed engage one, user
 * credentials, credentials with a subscriber id, or a Facebook token. Each method builds a POST
 * GsonRequest with the base headers rather than the token-bearing ones, tags it, and adds it
 * straight to MbDataService's request queue instead of going through wrapAsRequest. The Token
 * arrives later through the listener. The three credential-based methods also clear the static
 * search-id flag.
 */
package com.galrelor.data.services.http.services;

import com.android.volley.Request;
import com.android.volley.Response;
import com.galrelor.connect.utils.ApiCallUtils;
import com.galrelor.data.services.http.GsonRequest;
import com.galrelor.domain.Token;

public class TokenService {

    /**
     * Supplies the Gson instance, the base headers and the request queue that every method uses.
     */
    private MbDataService mbDataService;

    public TokenService(MbDataService mbDataService) {
        this.mbDataService = mbDataService;
    }

    /**
     * The body is the fixed generic token model, so the caller supplies nothing but the listeners.
     */
    public void getAccessToken(Response.Listener<Token> callback, Response.ErrorListener failureCallback) {
        String body = mbDataService.getGsonInstance().toJson(ApiCallUtils.GENERIC_TOKEN_MODEL);

        GsonRequest<Token> jsObjRequest = new GsonRequest<>(Request.Method.POST, ApiCallUtils.getGenerateTokenURL(), Token.class, mbDataService.getBaseHeaders(), body, callback, failureCallback);
        // Tagging with the current activity lets a Volley cancelAll with that same tag drop the
        // request.
        jsObjRequest.setTag(MbDataService.getCurrentActivity());
        // Add the request to the RequestQueue.
        mbDataService.getRequestQueue().add(jsObjRequest);
    }

    /**
     * Same flow as getAccessToken, but serializes the engage token model.
     */
    public void getEngageAccessToken(Response.Listener<Token> callback, Response.ErrorListener failureCallback) {

        String body = mbDataService.getGsonInstance().toJson(ApiCallUtils.ENGAGE_TOKEN_MODEL);

        GsonRequest<Token> jsObjRequest = new GsonRequest<>(Request.Method.POST, ApiCallUtils.getGenerateTokenURL(), Token.class, mbDataService.getBaseHeaders(), body, callback, failureCallback);
        jsObjRequest.setTag(MbDataService.getCurrentActivity());
        // Add the request to the RequestQueue.
        mbDataService.getRequestQueue().add(jsObjRequest);

    }

    /**
     * Credentials go only into the JSON body, not the URL. Volley's add only queues the request,
     * so the search-id flag is cleared right away, before any response or failure arrives.
     */
    public void getUserToken(String username, String password, Response.Listener<Token> callback, Response.ErrorListener failCallback) {
        String body = mbDataService.getGsonInstance().toJson(ApiCallUtils.getUserTokenModel(username, password));

        GsonRequest<Token> jsObjRequest = new GsonRequest<>(Request.Method.POST, ApiCallUtils.getGenerateTokenURL(), Token.class, mbDataService.getBaseHeaders(), body, callback, failCallback);
        jsObjRequest.setTag(MbDataService.getCurrentActivity());
        // Add the request to the RequestQueue.
        mbDataService.getRequestQueue().add(jsObjRequest);

        // Mark the current search id as no longer active.
        MbDataService.setSearchIdActive(false);
    }

    /**
     * Same as getUserToken, with the subscriber id added to the serialized model.
     */
    public void getUserSubscriberToken(String username, String password, String subscriberId, Response.Listener<Token> callback, Response.ErrorListener failCallback) {
        String body = mbDataService.getGsonInstance().toJson(ApiCallUtils.getUserSubscriberTokenModel(username, password, subscriberId));

        GsonRequest<Token> jsObjRequest = new GsonRequest<>(Request.Method.POST, ApiCallUtils.getGenerateTokenURL(), Token.class, mbDataService.getBaseHeaders(), body, callback, failCallback);
        jsObjRequest.setTag(MbDataService.getCurrentActivity());
        // Add the request to the RequestQueue.
        mbDataService.getRequestQueue().add(jsObjRequest);

        // Mark the current search id as no longer active.
        MbDataService.setSearchIdActive(false);
    }

    /**
     * Sends the Facebook token in the body. Like the other credential flows, it clears the
     * search-id flag as soon as the request is queued.
     */
    public void getFacebookToken(String facebookToken, Response.Listener<Token> callback, Response.ErrorListener failCallback) {
        String body = mbDataService.getGsonInstance().toJson(ApiCallUtils.getFacebookTokenModel(facebookToken));

        GsonRequest<Token> jsObjRequest = new GsonRequest<>(Request.Method.POST, ApiCallUtils.getGenerateTokenURL(), Token.class, mbDataService.getBaseHeaders(), body, callback, failCallback);
        jsObjRequest.setTag(MbDataService.getCurrentActivity());
        // Add the request to the RequestQueue.
        mbDataService.getRequestQueue().add(jsObjRequest);

        // Mark the current search id as no longer active.
        MbDataService.setSearchIdActive(false);
    }
}
