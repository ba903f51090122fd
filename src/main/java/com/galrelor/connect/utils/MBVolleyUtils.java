/*
 * Volley-related helpers: one builds a TLS socket factory whose server checks go through
 * PubKeyManager, one fires a callback once every request in a list is done, and one parses the
 * JSON body of a failed response.
 */
package com.galrelor.connect.utils;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.weldaza.fma.server.security.PubKeyManager;
import com.galrelor.contracts.interfaces.TaskCallback;
import com.galrelor.data.services.http.MBRequest;
import com.galrelor.dexus.util.util.SafeGson;
import com.galrelor.domain.apiModels.ErrorCodeResponse;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class MBVolleyUtils extends Volley {
    /**
     * Get an SSLSocketFactory whose server certificates are checked by PubKeyManager.
     */
    public static SSLSocketFactory getMboSslSocketFactory() {
        try {
            TrustManager[] tm = new TrustManager[]{new PubKeyManager()};
            assert (tm != null);
            SSLContext context = SSLContext.getInstance("TLS");
            assert (context != null);
            // Null key managers mean no client certificate is offered, and a null SecureRandom
            // lets the context use its default source.
            context.init(null, tm, null);
            return context.getSocketFactory();
        } catch (KeyManagementException e) {
            // Both checked setup failures are turned into unchecked RuntimeExceptions, so callers
            // need no throws clause.
            throw new RuntimeException();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException();
        }
    }

    /**
     * Check whether all the requests are finished, call the taskCallback if true
     */
    public static void checkRequestsFinished(List<MBRequest<?>> reqs, TaskCallback<?> taskCallback) {
        // Returns at the first request that is not done; an empty list calls the callback at once.
        for (MBRequest<?> req : reqs) {
            if (!req.isDone())
                return;
        }
        taskCallback.onTaskComplete();
    }

    /**
     * Returns ErrorCodeResponse if present in response
     */
    public static ErrorCodeResponse getErrorResponseFromVolleyError(VolleyError volleyError) {
        ErrorCodeResponse errorCodeResponse = null;
        if (volleyError != null && volleyError.networkResponse != null) {
            // A null error, a missing network response or an empty body all give null. The body is
            // decoded with the platform's default charset before it is parsed.
            if (volleyError.networkResponse.data.length > 0) {
                ErrorCodeResponse errorResponse = SafeGson.fromJson(new String(volleyError.networkResponse.data), ErrorCodeResponse.class);
                errorCodeResponse = errorResponse;
            }
        }
        return errorCodeResponse;
    }
}
