/*
 * Asks the appointment service at which start times one session type can be booked within a range.
 * The constructor packs the session type id and the two date-times into a DateRangeParam.
 * buildSoapMessage writes them as SessionTypeID, StartDateTime and EndDateTime. The parser reads
 * each item under Times with the TIME reader and stores the list on the response.
 */
package com.weldaza.fma.server.api.xml;

import com.android.volley.Response;
import com.weldaza.fma.accounts.GymCredentials;
import com.weldaza.fma.model.GetActiveSessionTimesResponse;
import com.weldaza.fma.server.SOAPServerRequestAbstract;
import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder;
import com.weldaza.fma.server.api.xml.parsers.BaseMindBodyResponseParser;
import com.weldaza.fma.server.api.xml.parsers.XmlModelReader;

import org.w3c.dom.Element;

import java.util.Date;

/**
 * Gets the start times at which a session type can be booked within a time range.
 */
public class AsyncGetActiveSessionTimesRequest extends SOAPServerRequestAbstract<SoapMessageBuilder.DateRangeParam, GetActiveSessionTimesResponse> {
    private static final String ACTION = "GetActiveSessionTimes";

    public AsyncGetActiveSessionTimesRequest(Integer sessionTypeId, Date startDateTime, Date endDateTime, Response.ErrorListener errorListener,
            Response.Listener<GetActiveSessionTimesResponse> listener) {
        // DateRangeParam takes the two dates first and the id last, the reverse of this
        // constructor's argument order. Its id field carries the session type id.
        super(SoapMessageBuilder.APPOINTMENT_SERVICE, new SoapMessageBuilder.DateRangeParam(startDateTime, endDateTime,
                sessionTypeId), errorListener, listener);
    }

    @Override
    protected String getSoapAction() {
        return ACTION;
    }

    @Override
    protected String buildSoapMessage(GymCredentials gymCredentials, SoapMessageBuilder.DateRangeParam params) {
        // This action names its range StartDateTime and EndDateTime, unlike the StartDate and
        // EndDate of the class and client requests. How each Date is formatted is left to the
        // builder.
        return new SoapMessageBuilder(ACTION, gymCredentials)
                .add("SessionTypeID", params.id)
                .add("StartDateTime", params.startDate)
                .add("EndDateTime", params.endDate)
                .build();
    }

    @Override
    protected BaseMindBodyResponseParser<GetActiveSessionTimesResponse> getXmlParser() {
        return new BaseMindBodyResponseParser<GetActiveSessionTimesResponse>(ACTION + "Result") {
            @Override
            protected GetActiveSessionTimesResponse createResponse() {
                return new GetActiveSessionTimesResponse();
            }

            @Override
            protected void parseResult(Element result, GetActiveSessionTimesResponse response) {
                // Every item under Times becomes one entry of the response's times list, read by
                // XmlModelReader.TIME.
                response.setTimes(list(result, "Times", XmlModelReader.TIME));
            }
        };
    }
}
