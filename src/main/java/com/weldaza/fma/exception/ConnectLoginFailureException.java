/*
 * Turns a failed login's Volley error into a user-facing exception message. parseResponse starts
 * from the generic network-error string and replaces it only when the response body parses,
 * through getFailureMessage and Gson, into a ConnectLoginFailureMessage of a known type. A
 * locked-out account gets a message that includes its lockout expiry, formatted by
 * getLockoutExpiration. An invalid grant or unauthorized client gets the invalid-login message. A
 * null error, a missing, empty or malformed body, or an UNKNOWN type keeps the generic message.
 */
package com.weldaza.fma.exception;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.weldaza.fma.Application;
import com.weldaza.fma.R;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public class ConnectLoginFailureException extends ApplicationException {
	
	public ConnectLoginFailureException(VolleyError error) {
		// The message has to be built before the superclass constructor runs, so it comes from a
		// static helper.
		super(parseResponse(error));
	}

    private static final long	serialVersionUID	= 8634271375681368602L;


	/**
	 * Builds the exception message. Invalid grant/unauthorized client and locked out accounts get
	 * their own message; anything else gets the default error message.
	 */
    private static String parseResponse(final VolleyError error) {
		// Use the default error message from strings.xml unless otherwise specified below
		String DEFAULT_ERROR_MESSAGE =	Application.getInstance().getString(R.string.network_operation_error);

		//we are not attempting to parse any other exception and just want to return DEFAULT_ERROR_MESSAGE.
		if ( error != null && error.networkResponse != null ) {
			NetworkResponse response = error.networkResponse;
			ConnectLoginFailureMessage failMessage = getFailureMessage(response);

	        if ( null != failMessage ) {
	        	// getType parses the embedded JSON again on each call. UNKNOWN matches no case, so
	        	// the default message stays.
	        	switch ( failMessage.getType() ) {
				case USER_LOCKED_OUT:
					String lockoutExpirationTime = getLockoutExpiration(failMessage);
					// Only this branch calls getLockoutExpiration, which keeps
					// getLockoutExpirationDateTime from throwing for non-lockout types.
					DEFAULT_ERROR_MESSAGE =	Application.getInstance().getString(R.string.dialog_invalid_login_locked_out_message, lockoutExpirationTime);
					break;

				case INVALID_GRANT:
				case UNAUTHORIZED_CLIENT:
					DEFAULT_ERROR_MESSAGE =	Application.getInstance().getString(R.string.dialog_invalid_login_message);
					break;
				}
	        }

        }
		return DEFAULT_ERROR_MESSAGE;
	}


	private static ConnectLoginFailureMessage getFailureMessage(final NetworkResponse response) {
		// A null response, a null body or a zero-length body yields null, so the caller keeps the
		// default message.
		if((null!=response) && (null!= response.data) && (0!= response.data.length)) {
	        // The String(byte[]) constructor decodes with the platform default charset.
	        String json = new String(response.data);
	        Gson gson = new Gson();
	        try {
	        	return gson.fromJson(json, ConnectLoginFailureMessage.class);
	        } catch (JsonParseException e) {
	        	// Malformed JSON is treated the same as an absent body.
	        	return null;
	        }
		}

		return null;
	}
	
	
	public static String getLockoutExpiration(final ConnectLoginFailureMessage failMessage) {
		String lockoutExpirationTime;
		Date expirationDate = failMessage.getLockoutExpirationDateTime();
		// An expiry that cannot be parsed becomes an empty string, which is still inserted into
		// the lockout message.
		if ( null == expirationDate ) {
			lockoutExpirationTime =	"";
		} else {
			// Uses a short date and time style in the device locale. The parsed Date already
			// carries the server's assumed time zone.
			DateFormat formatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault());
			lockoutExpirationTime =	formatter.format(expirationDate);
		}
		
		return lockoutExpirationTime;
	}
	
}
