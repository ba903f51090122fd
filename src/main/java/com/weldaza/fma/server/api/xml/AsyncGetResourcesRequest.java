/*
 * Requests resources for a session type over a time window from the site service. The constructor
 * reuses DateRangeParam, with its id slot holding the session type id. buildSoapMessage writes
 * that id as SessionTypeID, followed by the start and end times. The parser reads each entry under
 * Resources with the RESOURCE reader.
 */
package com.weldaza.fma.server.api.xml;

import com.android.volley.Response;
import com.weldaza.fma.accounts.GymCredentials;
import com.weldaza.fma.model.GetResourcesResponse;
import com.weldaza.fma.server.SOAPServerRequestAbstract;
import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder;
import com.weldaza.fma.server.api.xml.parsers.BaseMindBodyResponseParser;
import com.weldaza.fma.server.api.xml.parsers.XmlModelReader;

import org.w3c.dom.Element;

import java.util.Date;

/**
 * Gets the resources (rooms, equipment) free for a session type within a time range.
 */
public class AsyncGetResourcesRequest extends SOAPServerRequestAbstract<SoapMessageBuilder.DateRangeParam, GetResourcesResponse> {
    private static final String ACTION = "GetResources";

    public AsyncGetResourcesRequest(Date startDateTime, Date endDateTime, Integer sessionTypeId, Response.ErrorListener errorListener,
            Response.Listener<GetResourcesResponse> listener) {
        // sessionTypeId is a boxed Integer, so a null id can reach the param; it fills the id slot
        // that the purchases request leaves null.
        super(SoapMessageBuilder.SITE_SERVICE, new SoapMessageBuilder.DateRangeParam(startDateTime, endDateTime,
                sessionTypeId), errorListener, listener);
    }

    @Override
    protected String getSoapAction() {
        return ACTION;
    }

    @Override
    protected String buildSoapMessage(GymCredentials gymCredentials, SoapMessageBuilder.DateRangeParam params) {
        // The order is SessionTypeID, StartDateTime, EndDateTime. Unlike the purchases request, no
        // client id is sent.
        return new SoapMessageBuilder(ACTION, gymCredentials)
                .add("SessionTypeID", params.id)
                .add("StartDateTime", params.startDate)
                .add("EndDateTime", params.endDate)
                .build();
    }

    @Override
    protected BaseMindBodyResponseParser<GetResourcesResponse> getXmlParser() {
        return new BaseMindBodyResponseParser<GetResourcesResponse>(ACTION + "Result") {
            @Override
            protected GetResourcesResponse createResponse() {
                return new GetResourcesResponse();
            }

            @Override
            protected void parseResult(Element result, GetResourcesResponse response) {
                // Each child under Resources becomes one resource through RESOURCE.
                response.setResources(list(result, "Resources", XmlModelReader.RESOURCE));
            }
        };
    }
}
