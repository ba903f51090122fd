package com.galrelor.domain.apiModels;

/**
 * Error body of the API, for example ErrorCode 329 when the account already exists.
 */
public class ErrorCodeResponse {
    /**
     * ErrorCode identifies the kind of error; Message carries the text that goes with it.
     */
    public int ErrorCode;
    public String Message;
}
