/*
 * Signs one visit in through the client service. The visit id is wrapped as Visits, then Visit,
 * holding ID and SignedIn set to true. The reply's UpdateClientVisitsResult is read into an
 * UpdateClientVisitsResponse whose visits are each read by XmlModelReader.VISIT. ACTION supplies
 * the SOAP action, the request element and the result tag, which keeps all three in step.
 */
package com.weldaza.fma.server.api.xml;

import com.android.volley.Response;
import com.weldaza.fma.accounts.GymCredentials;
import com.weldaza.fma.model.UpdateClientVisitsResponse;
import com.weldaza.fma.server.SOAPServerRequestAbstract;
import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder;
import com.weldaza.fma.server.api.xml.parsers.BaseMindBodyResponseParser;
import com.weldaza.fma.server.api.xml.parsers.XmlModelReader;

import org.w3c.dom.Element;

/**
 * Checks the client in: marks one visit as signed in.
 */
public class AsyncUpdateClientVisitsRequest extends SOAPServerRequestAbstract<Long, UpdateClientVisitsResponse> {
    private static final String ACTION = "UpdateClientVisits";

    /**
     * The primitive long is boxed to Long here, so this constructor cannot pass the base class a
     * null visit id.
     */
    public AsyncUpdateClientVisitsRequest(long visitId, Response.ErrorListener errorListener, Response.Listener<UpdateClientVisitsResponse> listener) {
        super(SoapMessageBuilder.CLIENT_SERVICE, visitId, errorListener, listener);
    }

    @Override
    protected String getSoapAction() {
        return ACTION;
    }

    @Override
    protected String buildSoapMessage(GymCredentials gymCredentials, Long params) {
        return new SoapMessageBuilder(ACTION, gymCredentials)
                .open("Visits").open("Visit")
                .add("ID", params)
                .add("SignedIn", true)
                .close("Visit").close("Visits")
                .build();
    }

    @Override
    protected BaseMindBodyResponseParser<UpdateClientVisitsResponse> getXmlParser() {
        return new BaseMindBodyResponseParser<UpdateClientVisitsResponse>(ACTION + "Result") {
            @Override
            protected UpdateClientVisitsResponse createResponse() {
                return new UpdateClientVisitsResponse();
            }

            @Override
            protected void parseResult(Element result, UpdateClientVisitsResponse response) {
                // A reply with no Visits element gives an empty list rather than null.
                response.setVisits(list(result, "Visits", XmlModelReader.VISIT));
            }
        };
    }
}
