/*
 * Builds and parses one GetClientVisits call on the client service. The constructor packs the date
 * range and unpaid flag into a GetClientVisitsParam held by the base request. buildSoapMessage
 * turns that param, plus the client id held by the credentials manager, into the SOAP body.
 * getXmlParser reads the visit list out of the result. The client id is fetched inside
 * buildSoapMessage, so it is the value held when the message is built, not when the request is
 * constructed.
 */
package com.weldaza.fma.server.api.xml;

import com.android.volley.Response;
import com.weldaza.fma.Application;
import com.weldaza.fma.accounts.GymCredentials;
import com.weldaza.fma.model.GetVisitsResponse;
import com.weldaza.fma.server.SOAPServerRequestAbstract;
import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder;
import com.weldaza.fma.server.api.xml.parsers.BaseMindBodyResponseParser;
import com.weldaza.fma.server.api.xml.parsers.XmlModelReader;

import org.w3c.dom.Element;

import java.util.Date;

/**
 * Gets the signed-in client's past visits between two days.
 */
public class AsyncGetClientVisitsRequest extends SOAPServerRequestAbstract<SoapMessageBuilder.GetClientVisitsParam, GetVisitsResponse> {
    /**
     * Returned as the SOAP action and passed to the message builder; with "Result" appended it
     * gives the result element name handed to the parser.
     */
    private static final String ACTION = "GetClientVisits";

    /**
     * @param unpaidsOnly true for only the visits not covered by a payment
     */
    public AsyncGetClientVisitsRequest(Date startDate, Date endDate, boolean unpaidsOnly, Response.ErrorListener errorListener,
            Response.Listener<GetVisitsResponse> listener) {
        // The primitive unpaidsOnly is boxed into the param alongside both dates, which are passed
        // through as given.
        super(SoapMessageBuilder.CLIENT_SERVICE, new SoapMessageBuilder.GetClientVisitsParam(startDate, endDate,
                unpaidsOnly), errorListener, listener);
    }

    @Override
    protected String getSoapAction() {
        return ACTION;
    }

    @Override
    protected String buildSoapMessage(GymCredentials gymCredentials, SoapMessageBuilder.GetClientVisitsParam params) {
        // Elements go in the order ClientID, StartDate, EndDate, UnpaidsOnly; only the client id
        // does not come from the param.
        return new SoapMessageBuilder(ACTION, gymCredentials)
                .add("ClientID", Application.getInstance().getCredentialsManager().getClientId())
                .add("StartDate", params.startDate)
                .add("EndDate", params.endDate)
                .add("UnpaidsOnly", params.unpaidsOnly)
                .build();
    }

    @Override
    protected BaseMindBodyResponseParser<GetVisitsResponse> getXmlParser() {
        return new BaseMindBodyResponseParser<GetVisitsResponse>(ACTION + "Result") {
            @Override
            protected GetVisitsResponse createResponse() {
                return new GetVisitsResponse();
            }

            @Override
            protected void parseResult(Element result, GetVisitsResponse response) {
                // Each entry under Visits is turned into a model object by the shared VISIT
                // reader.
                response.setVisits(list(result, "Visits", XmlModelReader.VISIT));
            }
        };
    }
}
