/*
 * Base for Volley POST requests that send a SOAP XML body and parse an XML reply into a typed
 * response. Each subclass supplies the action name, builds the body from the gym credentials and
 * its parameter, and provides the reply parser. The constructor fixes the URL, the listener, the
 * credentials and a single-attempt retry policy. Volley then calls getHeaders and getBody to send
 * the request, and calls parseNetworkResponse to turn the reply into a success or a ParseError.
 * execute hands the request to the data service.
 */
package com.weldaza.fma.server;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.weldaza.fma.Application;
import com.weldaza.fma.accounts.GymCredentials;
import com.weldaza.fma.exception.ApplicationException;
import com.weldaza.fma.model.BaseMindBodyResponse;
import com.weldaza.fma.server.api.xml.parsers.BaseMindBodyResponseParser;
import com.weldaza.fma.server.api.xml.parsers.XmlDataExtractor;
import com.galrelor.connect.utils.ApiCallUtils;
import com.galrelor.data.services.http.MBRequest;
import com.galrelor.data.services.http.services.MbDataService;

import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import timber.log.Timber;

/**
 * A class for all requests to SOAP API.
 *
 * @param <P> your request parameter
 * @param <R> your response object
 */
public abstract class SOAPServerRequestAbstract<P, R extends BaseMindBodyResponse> extends MBRequest<R> {
    private static final int TIMEOUT_MS_DEV = 60 * 1000;
    private static final int TIMEOUT_MS = 30 * 1000;

    private static final String SOAP_ACTION_HEADER = "SOAPAction";
    protected static final String SOAP_ADD_USER_HEADER = "AddUser";

    private final Response.Listener<R> listener;

    protected GymCredentials gymCredentials;
    private P param;

    private boolean throwExceptionIfNoSuccess;

    public SOAPServerRequestAbstract(String url, P param, Response.ErrorListener errorListener, Response.Listener<R> listener) {
        // The given url is appended to the SOAP endpoint base, so subclasses pass a relative path.
        super(Request.Method.POST, ApiCallUtils.getEndpoint().soap + url, errorListener);

        this.listener = listener;
        this.throwExceptionIfNoSuccess = false;

        // The credentials are fetched when the request is constructed, not when it is sent.
        gymCredentials = Application.getInstance().getGymContact();
        this.param = param;

        int timeoutMs = TIMEOUT_MS;
        // Zero retries means one attempt with a 30-second timeout.
        setRetryPolicy(new DefaultRetryPolicy(timeoutMs, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = MbDataService.getServiceInstance().getBaseHeadersWithToken();
        // Each subclass names its action through getSoapAction, and that name goes in this header.
        headers.put(SOAP_ACTION_HEADER, getSoapAction());

        MbDataService.attachExternalAllowanceHeader(headers);

        // Only header names are logged; values carry the auth token
        Timber.d("Request Headers = \n" + headers.keySet());
        return headers;
    }

    @Override
    public final byte[] getBody() throws AuthFailureError {
        // The body is rebuilt on every call, including the extra call from parseNetworkError. It
        // falls back to the superclass body when the builder returns null or the encoding fails.
        String body = buildSoapMessage(gymCredentials, param);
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
    protected VolleyError parseNetworkError(VolleyError error){
        try {
            // On a network failure the request body is logged for diagnosis. Exceptions here are
            // ignored because this step only logs.
            String bodyString = new String(getBody(), "UTF-8");
            Timber.d("SOAP Request = \n" + bodyString);
        } catch (AuthFailureError e) {
        } catch (UnsupportedEncodingException e) {
        }
        return super.parseNetworkError(error);
    }

    @Override
    protected Response<R> parseNetworkResponse(NetworkResponse response) {
        Timber.d(this.toString());
        // The flag is set before parsing, so it is true even when parsing fails.
        isDone = true;
        R parsedObject;
        try {
			String xmlResponse = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
			Timber.d("Response = \n" + xmlResponse);
            Reader xmlReader = new StringReader(xmlResponse);
            BaseMindBodyResponseParser<R> parser = getXmlParser();
            // The parser and its base tag drive the extraction. The result is then checked by
            // throwExceptionIfError before it counts as a success.
            parsedObject = XmlDataExtractor.extract(xmlReader, parser.getBaseTag(), parser);
            throwExceptionIfError(parsedObject);
        } catch(ApplicationException e){
        	// A numeric error code is passed to the error listener as the status code of a rebuilt
        	// NetworkResponse. For example, "9999" becomes statusCode 9999. A non-numeric code
        	// falls back to a ParseError that wraps the exception.
        	int errorCode;
        	try {
        		errorCode = Integer.valueOf(e.getErrorCode());
        	} catch (NumberFormatException nfe) {
        		return Response.error(new ParseError(e));
        	}
        	NetworkResponse fixedErrorCodeResponse = new NetworkResponse(errorCode, response.data, response.headers, response.notModified);
        	return Response.error(new ParseError(fixedErrorCodeResponse));
        } catch (Exception e) {
			return Response.error(new ParseError(e));
		}

		// Cache metadata is taken from the reply headers.
		return Response.success(parsedObject, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    public String getBodyContentType() {
        return "text/xml; charset=utf-8";
    }

    @Override
    protected void deliverResponse(R response) {
        // When no listener was given, the parsed response is dropped.
        if (listener != null) {
            listener.onResponse(response);
        }
    }

    /**
     * A null parse result is always an error with a fixed code. Error code "9999" is an error
     * whatever the flag says. Any unsuccessful response is an error only when
     * throwExceptionIfNoSuccess is set.
     */
    private void throwExceptionIfError(BaseMindBodyResponse response) throws ApplicationException {
        boolean error = false;
        String errorCode = null;
        String errorMessage = null;

        if (response == null) {
            error = true;
            errorCode = "MindBody.UnexpectedServerResponse";
            errorMessage = "Unexpected server response";
        } else if ((throwExceptionIfNoSuccess && !response.isSuccess())
                || "9999".equals(response.getErrorCode())) {
            error = true;
            errorCode = response.getErrorCode();
            errorMessage = response.getMessage();
        }

        if (error) {
            throw new ApplicationException("Error in response for action =" + getSoapAction(),
                    errorCode, errorMessage);
        }
    }

    /**
     * The constructor sets this to false; subclasses turn it on when every unsuccessful response
     * should fail the request.
     */
    protected void setThrowExceptionIfNoSuccess(boolean throwExceptionIfNoSuccess) {
        this.throwExceptionIfNoSuccess = throwExceptionIfNoSuccess;
    }

    protected abstract String getSoapAction();

    protected abstract String buildSoapMessage(GymCredentials gymCredentials, P params);

    protected abstract BaseMindBodyResponseParser<R> getXmlParser();

    public void execute() {
        MbDataService.getServiceInstance().wrapRequest(this, Application.getInstance());
    }
}
