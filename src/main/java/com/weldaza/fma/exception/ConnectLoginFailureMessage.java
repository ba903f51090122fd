package com.weldaza.fma.exception;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Gson model of a failed login body whose "Message" field holds a second JSON document carrying
 * the real error id.
 */
public class ConnectLoginFailureMessage {

    private static final String API_ERROR_ID_INVALID_GRANT = "invalid_grant";
    private static final String API_ERROR_ID_UNAUTHORIZED_CLIENT = "unauthorized_client";
    private static final String API_ERROR_PREFIX_LOCKOUT = "Current User is Locked out until ";

	public static enum Type {
		INVALID_GRANT, UNAUTHORIZED_CLIENT, USER_LOCKED_OUT, UNKNOWN
	}//eo Type enum
	
	/**
	 * The actual error is a JSON document embedded in the Message field
	 * of the HTTP response body of the failed request.
	 */
	@SerializedName("Message")
	private String errorMessage;


    /**
     * Parses the embedded JSON on every call; returns null when the Message field is absent or holds no embedded JSON error.
     */
    private String getErrorText() {
        if(errorMessage == null)
            return null;

        Gson gson = new Gson();
        ErrorMessage embeddedErrorMessage;
        try {
            embeddedErrorMessage = gson.fromJson(errorMessage, ErrorMessage.class);
        } catch (JsonParseException e) {
            return null;
        }
        return embeddedErrorMessage == null ? null : embeddedErrorMessage.error;
    }

	/**
	 * Exact matches are checked before the lockout prefix; a lockout message carries a trailing
	 * date, so it can only match by prefix.
	 */
	public Type getType() {
		String errorText = getErrorText();

        if(errorText == null)
            return Type.UNKNOWN;
        else if (errorText.equals(API_ERROR_ID_UNAUTHORIZED_CLIENT))
			return Type.UNAUTHORIZED_CLIENT;
		else if (errorText.equals(API_ERROR_ID_INVALID_GRANT))
			return Type.INVALID_GRANT;
		else if (errorText.startsWith(API_ERROR_PREFIX_LOCKOUT))
			return Type.USER_LOCKED_OUT;
        return Type.UNKNOWN;
	}
	
	
	
	public Date getLockoutExpirationDateTime() {
		
		Date dateTime = null;
		
		// Only lockout messages carry a date, so asking any other type is a caller error.
		if ( getType() != Type.USER_LOCKED_OUT ) {
			throw new IllegalStateException();
		}
		
		if (getErrorText() == null) {
		    return dateTime;
		}
		
		/* Example input: "Current User is Locked out until 10/11/2013 7:10:16 PM" */
		String[] words = getErrorText().split(" ");
		// The prefix has six words and the date three (date, time, AM/PM), so any other count
		// means an unexpected format and gives null.
		if ( words.length != 9 ) {
			return dateTime;
		}
		
		// join elements 6, 7 & 8
		String dateTimeString = words[6] + " " + words[7] + " " + words[8];
		
		// this is the expected format
		SimpleDateFormat dateFormat = new SimpleDateFormat("M/dd/yyyy h:mm:ss a", Locale.US);
		// server does not send a timezone, so Pacific time is assumed
		dateFormat.setTimeZone(TimeZone.getTimeZone("America/Los_Angeles"));
		
		// An unparseable date leaves the result null instead of throwing.
		try { dateTime = dateFormat.parse(dateTimeString); } catch (ParseException e) {}
		
		return dateTime;

	}


    private static class ErrorMessage {
        @SerializedName("error")
        public String error;
    }
}
