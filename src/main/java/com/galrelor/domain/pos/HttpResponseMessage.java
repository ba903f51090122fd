package com.galrelor.domain.pos;

/**
 * Plain status reply of the sales API.
 */
public class HttpResponseMessage {
    public int StatusCode;
    public String ReasonPhrase;
    /**
     * Taken as sent by the server, not derived from StatusCode here.
     */
    public boolean IsSuccessStatusCode;
}
