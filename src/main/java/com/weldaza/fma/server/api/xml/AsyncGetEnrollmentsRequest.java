/*
 * Requests workshop enrollments for a set of programs from a start day on, through the class
 * service. The constructor packs the start date and a comma separated string of program ids into a
 * GetEnrollmentsParam. buildSoapMessage adds the stored client id and the date, then lists the ids
 * split out of that string. The parser reads each enrollment with the class schedule reader.
 */
package com.weldaza.fma.server.api.xml;

import com.android.volley.Response;
import com.weldaza.fma.Application;
import com.weldaza.fma.accounts.GymCredentials;
import com.weldaza.fma.model.GetEnrollmentsResponse;
import com.weldaza.fma.server.SOAPServerRequestAbstract;
import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder;
import com.weldaza.fma.server.api.xml.parsers.BaseMindBodyResponseParser;
import com.weldaza.fma.server.api.xml.parsers.XmlModelReader;

import org.w3c.dom.Element;

import java.util.Date;

/**
 * Gets the enrollments (workshops) of some programs from a day on.
 */
public class AsyncGetEnrollmentsRequest extends SOAPServerRequestAbstract<SoapMessageBuilder.GetEnrollmentsParam, GetEnrollmentsResponse> {
    private static final String ACTION = "GetEnrollments";

    /**
     * @param programIds comma separated program ids of the tab
     */
    public AsyncGetEnrollmentsRequest(Date startDate, String programIds, Response.ErrorListener errorListener, Response.Listener<GetEnrollmentsResponse> listener) {
        // Program ids stay one string inside the param and are split only when the message is
        // built.
        super(SoapMessageBuilder.CLASS_SERVICE, new SoapMessageBuilder.GetEnrollmentsParam(startDate, programIds),
                errorListener, listener);
    }

    @Override
    protected String getSoapAction() {
        return ACTION;
    }

    @Override
    protected String buildSoapMessage(GymCredentials gymCredentials, SoapMessageBuilder.GetEnrollmentsParam params) {
        // ClientID comes from the credentials manager, while the date and program ids come from
        // the param.
        return new SoapMessageBuilder(ACTION, gymCredentials)
                .add("ClientID", Application.getInstance().getCredentialsManager().getClientId())
                .add("StartDate", params.startDate)
                .addList("ProgramIDs", "ID", SoapMessageBuilder.splitIds(params.programIds))
                .build();
    }

    @Override
    protected BaseMindBodyResponseParser<GetEnrollmentsResponse> getXmlParser() {
        return new BaseMindBodyResponseParser<GetEnrollmentsResponse>(ACTION + "Result") {
            @Override
            protected GetEnrollmentsResponse createResponse() {
                return new GetEnrollmentsResponse();
            }

            @Override
            protected void parseResult(Element result, GetEnrollmentsResponse response) {
                // Enrollments are read with CLASS_SCHEDULE, so each one comes back in the same
                // model as a class schedule.
                response.setEnrollments(list(result, "Enrollments", XmlModelReader.CLASS_SCHEDULE));
            }
        };
    }
}
