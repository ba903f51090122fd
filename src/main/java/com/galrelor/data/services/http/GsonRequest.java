/*
 * Builds a Volley request that sends an optional string body as UTF-8 JSON and turns the reply
 * into an object of the given class. The constructor logs the call, stores the headers through
 * MBRequest and sets a one-attempt retry policy. parseNetworkResponse marks the shared isDone flag
 * and decodes the bytes with the charset named in the response headers. On GET calls it then
 * records a numeric id taken from a Location header, and hands the text to parseResponse, which
 * subclasses can override. Volley later passes the parsed result to deliverResponse.
 */
package com.galrelor.data.services.http;

import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.galrelor.data.services.http.services.MbDataService;
import com.galrelor.dexus.util.util.SafeGson;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import timber.log.Timber;

public class GsonRequest<T> extends MBRequest<T> {

    /**
     * Socket timeout in milliseconds handed to the retry policy; 30000 is 30 seconds.
     */
    private static final int TIMEOUT_MS     = 30000;
    private static final int TIMEOUT_MS_DEV = 60000;

    private final Response.Listener<T> listener;
    private final String    body;
    private final Class<T>             clazz;

    public GsonRequest(int method, String url, Class<T> clazz, Map<String, String> headers,
                       Response.Listener<T> listener, Response.ErrorListener errorListener) {
        this(method, url, clazz, headers, null, listener, errorListener);
    }

    public GsonRequest(int method, String url, Class<T> clazz, Map<String, String> headers, String body,
                       Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        Timber.d("REQUEST=" + method + "::" + url + "::HEADERS=" + (headers != null ? headers.toString() : ""));
        // A null or empty body is not logged.
        if (!TextUtils.isEmpty(body)) {
            Timber.d("BODY=" + body);
        }
        this.clazz = clazz;
        setHeaders(headers);
        this.listener = listener;
        this.body = body;

        // With zero retries the request is tried once and fails if no reply arrives within the 30
        // second timeout.
        int timeout = TIMEOUT_MS;

        // No retries
        setRetryPolicy(new DefaultRetryPolicy(timeout, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    }

    @Override
    protected void deliverResponse(T response) {
        // With a null listener the parsed result is silently dropped.
        if (listener != null) {
            listener.onResponse(response);
        }
    }
    @Override
    public byte[] getBody() throws AuthFailureError {
        // With no body, or if UTF-8 encoding fails, falls back to the base Request body.
        if (body != null) {
            try {
                return body.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                Timber.e(e, "getBody");
            }
        }
        return super.getBody();
    }

    @Override
    public String getBodyContentType() {
        // The JSON content type is declared even when no body is sent.
        return "application/json";
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        // Marking the request done before parsing makes any later cancel() a no-op, even if
        // parsing fails.
        isDone = true;

        try {
            String json = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers));

            Timber.d("RESPONSE::STATUS="+response.statusCode+"::CONTENT="+json);

            // ------------------------------------------
            // Check the response header for a Location.  If there is one, its last segment is the search Id
            // ------------------------------------------
            if (response.headers != null && response.headers.containsKey("Location") && getMethod() == Method.GET) {
                // For a Location of "/searches/42" the last segment "42" becomes search id 42; a
                // non-numeric segment throws here and is only logged, so parsing still continues.
                try {
                    String[] locationSplit =  response.headers.get("Location").split("/");
                    String id = locationSplit[locationSplit.length - 1];
                    MbDataService.setSearchId(Integer.parseInt(id));
                } catch (Exception e) { Timber.e("Could not parse the search Id"); }
            }

            // Routed through parseResponse so subclasses can change how the text becomes an
            // object.
            return parseResponse(json, clazz, response);
        } catch (UnsupportedEncodingException e) {
            if (response.data != null && response.data.length > 0) Timber.d("RESPONSE::STATUS="+response.statusCode+"::CONTENT="+new String(response.data)+"::ERROR="+e.getMessage());
            else Timber.d("RESPONSE::STATUS="+response.statusCode+"::CONTENT=null::ERROR="+e.getMessage());

            // A charset that cannot be decoded reaches the error listener as a ParseError.
            return Response.error(new ParseError(e));
        }
    }

    protected Response<T> parseResponse(String json, Class<T> clazz, NetworkResponse response) {
        // Cache metadata is derived from the response headers so Volley can store the result.
        return Response.success(SafeGson.fromJson(json, clazz),
                HttpHeaderParser.parseCacheHeaders(response));
    }
}
