package com.weldaza.fma.server.api.json;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.galrelor.connect.utils.ApiCallUtils;
import com.galrelor.data.services.http.services.MbDataService;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONException;

import timber.log.Timber;

/**
 * This class is where the Volley framework uses to send and receive data to the Fma web service.
 * 
 * @param <T>
 *            The type to be parsed from the incoming JSON
 */
public abstract class FmaRequest<T> extends Request<T> {

	/**
	 *
	 * The listener to be notified when the request is completed
	 */
	private Response.Listener<T> listener;

	/**
	 * Creates a new request with the given method.
	 * 
	 * @param method
	 *            the request {@link Method} to use
	 * @param url
	 *            URL to fetch the JSON at
	 * @param listener
	 *            Listener to receive the T response
	 * @param errorListener
	 *            Error listener, or null to ignore errors
	 */
	public FmaRequest(int method, String url, Response.Listener<T> listener, Response.ErrorListener errorListener) {
		super(method, url, errorListener);
		this.listener = listener;
	}
	

    /**
     * Appends <code>params</code> to the url as an encoded query string.
     */
    private static String getGetUrl(String url, Map<String, String> params) {
        // A null or empty map returns the URL with no '?' appended.
        if (params == null || params.size() == 0) return url;

        StringBuilder encodedParams = new StringBuilder();
        encodedParams.append(url).append('?');
        for (Map.Entry<String, String> entry : params.entrySet()) {
        	// If encoding fails the value stays empty, so the key is still sent as "key=".
        	String param = "";
        	try {
        		// Example: a value of "a b&c" is sent as "a+b%26c". A null value is not guarded
        		// here.
        		param = URLEncoder.encode(entry.getValue(), "UTF-8");
        	} catch (UnsupportedEncodingException uee) {
        		Timber.e("Caught UnsupportedEncodingException");
        	}
            encodedParams.append(entry.getKey()).append('=').append(param);
            // A '&' follows every pair, including the last one, so {"id":"5"} gives "url?id=5&".
            encodedParams.append('&');
        }
        return encodedParams.toString();
    }
    
    /**
     * Builds a full URI with the given path and the query params from the param map
     * @param apiMethodUri the API method to use
     * @param params the query params
     * @return the full URI
     */
    protected static String buildFullUri(String apiMethodUri, Map<String,String> params) {
        // The query string is appended after the engage endpoint and path are joined.
        return (getGetUrl(ApiCallUtils.getEndpoint().engage+ apiMethodUri, params));
    }
    
    /**
     * Builds a full URI with the given path
     * @param apiMethodUri the API method to use
     * @return the full URI
     */
    protected static String buildFullUri(String apiMethodUri) {
        return (ApiCallUtils.getEndpoint().engage + apiMethodUri);
    }
    
    @Override
    protected VolleyError parseNetworkError(VolleyError vError) {
    	Timber.e(this.toString());
    	Timber.e("error="+vError.getMessage());
    	// This only logs; the error passed to the error listener is the one the superclass
    	// returns.
    	return super.parseNetworkError(vError);
    }
	
	@Override
	protected Response<T> parseNetworkResponse(NetworkResponse response) {
		Timber.d(this.toString());
		Response<T> result;
		try {
			// The charset comes from the Content-Type header and falls back to Volley's default
			// when none is given.
			String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
			
			Timber.d("Response = \n"+json);

			// Cache headers from the reply are kept, so Volley may serve a cached copy of a parsed
			// response.
			result = Response.success(parseResponse(json), 
					HttpHeaderParser.parseCacheHeaders(response));
		} catch (JSONException | UnsupportedEncodingException e) {
			Timber.e("Failed to parse response");
			// Parse and encoding failures both reach the error listener as a ParseError wrapping
			// the cause.
			result = Response.error(new ParseError(e));
		}
		return result;
	}

	@Override
	protected void deliverResponse(T response) {
		// The listener may be null, and then a successful response is dropped without notice.
		if (this.listener != null) {
			listener.onResponse(response);
		}
	}
	
	/**
	 * Parses the response to return the instance
	 * @param response the JSON response
	 * @return the data
	 * @throws JSONException
	 */
	protected abstract T parseResponse(String response) throws JSONException;
	
	
	/**
	 * Adds this request to the data service
	 */
	public void execute() {
		// The request runs asynchronously on the shared queue, and listeners are called later.
		MbDataService.getServiceInstance().getRequestQueue().add(this);
	}
}
