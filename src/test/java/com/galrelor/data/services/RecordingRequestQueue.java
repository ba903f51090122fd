/*
 * A Volley RequestQueue for tests that keeps each added request in the public list, in order, and
 * never sends it; a test later answers a chosen request by hand.
 */
package com.galrelor.data.services;

import com.android.volley.ExecutorDelivery;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.BasicNetwork;

import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;

import java.util.ArrayList;
import java.util.List;

/**
 * Request queue that keeps what is added instead of sending it; a test answers the requests.
 */
public class RecordingRequestQueue extends RequestQueue {

    public final List<Request<?>> added = new ArrayList<>();

    public RecordingRequestQueue() {
        // The parent requires a cache and a network, but add never hands a request on to them.
        super(new NoCache(), new BasicNetwork(new HurlStack()));
    }

    @Override
    public <T> Request<T> add(Request<T> request) {
        added.add(request);
        return request;
    }

    public static void answer(Request<?> request, Object result) {
        // Runnable::run makes the delivery run on the calling thread, so the request's listener
        // has already run when this returns; the response carries no cache entry.
        new ExecutorDelivery(Runnable::run).postResponse(request, Response.success(result, null));
    }

    public static String body(Request<?> request) throws Exception {
        // Reads the request body as UTF-8 text so tests can check it for substrings.
        return new String(request.getBody(), "UTF-8");
    }
}
