package com.weldaza.fma.exception;

/**
 * Checked error of the app. The message is shown to the user; a server error also carries the
 * server's error code and error message (which then takes the message's place in error dialogs).
 */
public class ApplicationException extends Exception {

	/**
	 * A fixed id keeps serialized instances readable while the class changes compatibly.
	 */
	private static final long serialVersionUID = -3187465123580176428L;

	private String errorCode;
	private String errorMessage;

	public ApplicationException() {
		super();
	}

	public ApplicationException(String message) {
		super(message);
	}

	public ApplicationException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Only this constructor sets errorCode and errorMessage; the others leave both null.
	 */
	public ApplicationException(String message, String errorCode, String errorMessage) {
		super(message);
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
