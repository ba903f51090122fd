/*
 * Lists the locations of the site through the site service with a message that has no parameters.
 * The parser maps each entry under Locations with the shared LOCATION reader and stores the list
 * on the response.
 */
package com.weldaza.fma.server.api.xml;

import com.android.volley.Response;
import com.weldaza.fma.accounts.GymCredentials;
import com.weldaza.fma.model.GetLocationsResponse;
import com.weldaza.fma.server.SOAPServerRequestAbstract;
import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder;
import com.weldaza.fma.server.api.xml.parsers.BaseMindBodyResponseParser;
import com.weldaza.fma.server.api.xml.parsers.XmlModelReader;

import org.w3c.dom.Element;

/**
 * Gets every location of the site.
 */
public class AsyncGetLocationsRequest extends SOAPServerRequestAbstract<Void, GetLocationsResponse> {
    private static final String ACTION = "GetLocations";

    public AsyncGetLocationsRequest(Response.ErrorListener errorListener, Response.Listener<GetLocationsResponse> listener) {
        // Null params because nothing beyond the gym credentials is sent.
        super(SoapMessageBuilder.SITE_SERVICE, null, errorListener, listener);
    }

    @Override
    protected String getSoapAction() {
        return ACTION;
    }

    @Override
    protected String buildSoapMessage(GymCredentials gymCredentials, Void params) {
        // No filter such as a client or location id is added, so nothing in the message narrows
        // the reply.
        return new SoapMessageBuilder(ACTION, gymCredentials)
                .build();
    }

    @Override
    protected BaseMindBodyResponseParser<GetLocationsResponse> getXmlParser() {
        return new BaseMindBodyResponseParser<GetLocationsResponse>(ACTION + "Result") {
            @Override
            protected GetLocationsResponse createResponse() {
                return new GetLocationsResponse();
            }

            @Override
            protected void parseResult(Element result, GetLocationsResponse response) {
                // Each child under Locations becomes one entry through LOCATION.
                response.setLocations(list(result, "Locations", XmlModelReader.LOCATION));
            }
        };
    }
}
