/*
 * Requests the waitlist entries of one client from the class service. The client id is the only
 * parameter, sent as ClientID after the gym's SiteID and LocationID. The reply's
 * GetWaitlistEntriesResult element is turned into a GetWaitlistEntriesResponse, with each entry
 * read by XmlModelReader.WAITLIST_ENTRY. All three overrides use the ACTION constant, so the SOAP
 * action, the outer request element and the expected result tag (ACTION plus "Result") always
 * agree.
 */
package com.weldaza.fma.server.api.xml;

import com.android.volley.Response;
import com.weldaza.fma.accounts.GymCredentials;
import com.weldaza.fma.model.GetWaitlistEntriesResponse;
import com.weldaza.fma.server.SOAPServerRequestAbstract;
import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder;
import com.weldaza.fma.server.api.xml.parsers.BaseMindBodyResponseParser;
import com.weldaza.fma.server.api.xml.parsers.XmlModelReader;

import org.w3c.dom.Element;

/**
 * Gets the waitlist entries of a client.
 */
public class AsyncGetWaitlistEntriesSQLRequest extends SOAPServerRequestAbstract<String, GetWaitlistEntriesResponse> {
    /**
     * Changing this value changes the SOAP action, the request element and the result tag
     * together.
     */
    private static final String ACTION = "GetWaitlistEntries";

    public AsyncGetWaitlistEntriesSQLRequest(String clientId, Response.ErrorListener errorListener, Response.Listener<GetWaitlistEntriesResponse> listener) {
        super(SoapMessageBuilder.CLASS_SERVICE, clientId, errorListener, listener);
    }

    @Override
    protected String getSoapAction() {
        return ACTION;
    }

    @Override
    protected String buildSoapMessage(GymCredentials gymCredentials, String params) {
        // A null clientId is skipped by SoapMessageBuilder.add, so the request then carries only
        // the gym ids.
        return new SoapMessageBuilder(ACTION, gymCredentials)
                .add("ClientID", params)
                .build();
    }

    @Override
    protected BaseMindBodyResponseParser<GetWaitlistEntriesResponse> getXmlParser() {
        return new BaseMindBodyResponseParser<GetWaitlistEntriesResponse>(ACTION + "Result") {
            @Override
            protected GetWaitlistEntriesResponse createResponse() {
                return new GetWaitlistEntriesResponse();
            }

            @Override
            protected void parseResult(Element result, GetWaitlistEntriesResponse response) {
                // A reply without a WaitlistEntries element gives an empty list, not null, because
                // list() finds no children under a missing element.
                response.setWaitlistEntries(list(result, "WaitlistEntries", XmlModelReader.WAITLIST_ENTRY));
            }
        };
    }
}
