package com.galrelor.data.services.http;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.galrelor.dexus.util.util.SafeGson;

import java.util.Map;

/**
 * GsonRequest for Connect reference data that seldom changes (countries, provinces). When the
 * response carries no caching headers of its own, it is kept in the Volley cache for a day, so a
 * request with setShouldCache(true) is answered from the cache instead of the network.
 */
public class ConnectGsonRequest<T> extends GsonRequest<T> {

    private static final long CACHE_TIME_MS = 24 * 60 * 60 * 1000L;

    public ConnectGsonRequest(int method, String url, Class<T> clazz, Map<String, String> headers,
                              Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, clazz, headers, listener, errorListener);
    }

    public ConnectGsonRequest(int method, String url, Class<T> clazz, Map<String, String> headers, String body,
                              Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, clazz, headers, body, listener, errorListener);
    }

    @Override
    protected Response<T> parseResponse(String json, Class<T> clazz, NetworkResponse response) {
        Cache.Entry entry = HttpHeaderParser.parseCacheHeaders(response);
        if (entry != null && entry.ttl <= System.currentTimeMillis()) {
            long expires = System.currentTimeMillis() + CACHE_TIME_MS;
            entry.softTtl = expires;
            entry.ttl = expires;
        }
        return Response.success(SafeGson.fromJson(json, clazz), entry);
    }
}
