/*
 * Asks the client service which client fields the studio requires on sign up. The message carries
 * no parameters beyond the action and the credentials. The parser reads RequiredClientFields as a
 * plain list of strings rather than building model objects.
 */
package com.weldaza.fma.server.api.xml;

import com.android.volley.Response;
import com.weldaza.fma.accounts.GymCredentials;
import com.weldaza.fma.model.GetRequiredClientFieldsResponse;
import com.weldaza.fma.server.SOAPServerRequestAbstract;
import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder;
import com.weldaza.fma.server.api.xml.parsers.BaseMindBodyResponseParser;
import com.weldaza.fma.server.api.xml.parsers.XmlModelReader;

import org.w3c.dom.Element;

/**
 * Gets the names of the client fields the studio requires on sign up.
 */
public class AsyncGetRequiredClientFieldsRequest extends SOAPServerRequestAbstract<Void, GetRequiredClientFieldsResponse> {
    private static final String ACTION = "GetRequiredClientFields";

    public AsyncGetRequiredClientFieldsRequest(Response.ErrorListener errorListener, Response.Listener<GetRequiredClientFieldsResponse> listener) {
        // Null params because the Void type parameter means nothing is passed in.
        super(SoapMessageBuilder.CLIENT_SERVICE, null, errorListener, listener);
    }

    @Override
    protected String getSoapAction() {
        return ACTION;
    }

    @Override
    protected String buildSoapMessage(GymCredentials gymCredentials, Void params) {
        // No client id is added, so the answer does not depend on who is signed in.
        return new SoapMessageBuilder(ACTION, gymCredentials)
                .build();
    }

    @Override
    protected BaseMindBodyResponseParser<GetRequiredClientFieldsResponse> getXmlParser() {
        return new BaseMindBodyResponseParser<GetRequiredClientFieldsResponse>(ACTION + "Result") {
            @Override
            protected GetRequiredClientFieldsResponse createResponse() {
                return new GetRequiredClientFieldsResponse();
            }

            @Override
            protected void parseResult(Element result, GetRequiredClientFieldsResponse response) {
                // strings collects text values, so the response holds the field names as they
                // appear in the reply rather than model objects.
                response.setRequiredClientFields(strings(result, "RequiredClientFields"));
            }
        };
    }
}
