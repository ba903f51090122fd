/*
 * Base for the app's Volley requests, holding a mutable header map and an isDone flag that is set
 * once a response or an error has been parsed. getHeaders supplies the stored map, and
 * updateHeader writes into it, creating a map if none was set. parseNetworkError logs the failing
 * status and body before deferring to Volley, and cancel() only takes effect while isDone is still
 * false.
 */
package com.galrelor.data.services.http;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

public abstract class MBRequest<T> extends Request<T> {

    /**
     * Held by reference, so updateHeader writes into the same map the caller passed to setHeaders.
     */
    private Map<String, String> headers;
    /**
     * Set by subclass response parsing and by parseNetworkError; nothing here resets it to false.
     */
    protected boolean isDone;


    public MBRequest(int method, String url, Response.ErrorListener listener) {
        super(method, url, listener);
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Returns an empty map when no headers were set.
        return headers != null ? headers : new HashMap<String, String>();
    }

    @Override
    protected VolleyError parseNetworkError(VolleyError volleyError) {
        // Marks the request done so a later cancel() is ignored once the error has been handled.
        isDone = true;
        NetworkResponse response = volleyError.networkResponse;

        if (response != null) {
            try {
                Timber.d("ERR_RESPONSE::STATUS="+response.statusCode+"::CONTENT="+new String(response.data, HttpHeaderParser.parseCharset(response.headers))+"::ERROR="+volleyError.getMessage());
            } catch (UnsupportedEncodingException e) {
                // If the charset is unsupported, the raw bytes are logged with the platform
                // default charset instead.
                if (response.data != null && response.data.length > 0) Timber.d("ERR_RESPONSE::STATUS="+response.statusCode+"::CONTENT="+new String(response.data)+"::ERROR="+e.getMessage());
                else {
                    String error = e.getCause() != null ? e.getCause().toString() + ":" + e.getMessage() : e.getMessage();
                    Timber.d("ERR_RESPONSE::STATUS=" + response.statusCode + "::CONTENT=null::ERROR=" + error);
                }
            }
        } else {
            // A null networkResponse means no HTTP reply was received, such as on a timeout or
            // lost connection.
            Timber.d("ERR_RESPONSE:: null request for volley error::ERROR="+volleyError.toString()+"::"+volleyError.getMessage());
        }

        // Volley's default returns the error unchanged.
        return super.parseNetworkError(volleyError);
    }

    @Override
    public void cancel() {
        // After parsing has finished, cancelling is skipped so the result can still reach its
        // listener.
        if (!isDone) {
            Timber.d("CANCELLED REQUEST=" + getUrl() + "::HEADERS=" + (headers != null ? headers.toString() : ""));
            super.cancel();
        }
    }

    public void updateHeader(String key, String value) {

        // Creates the map on first use when no headers were set.
        if (headers == null)
            headers = new HashMap<>();

        headers.put(key, value);
    }

    public boolean isDone()
    {
        return isDone;
    }
}
