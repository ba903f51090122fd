/*
 * Builds and parses the AddClientsToEnrollments call of the class service. The constructor packs
 * the class schedule ID, the start day and the e-mail flag into an AddClientsToEnrollmentsParam.
 * buildSoapMessage combines them with the gym credentials and the client ID. The parser from
 * getXmlParser reads the enrollments inside AddClientsToEnrollmentsResult.
 */
package com.weldaza.fma.server.api.xml;

import com.android.volley.Response;
import com.weldaza.fma.Application;
import com.weldaza.fma.accounts.GymCredentials;
import com.weldaza.fma.model.AddClientsToEnrollmentsResponse;
import com.weldaza.fma.server.SOAPServerRequestAbstract;
import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder;
import com.weldaza.fma.server.api.xml.parsers.BaseMindBodyResponseParser;
import com.weldaza.fma.server.api.xml.parsers.XmlModelReader;

import org.w3c.dom.Element;

import java.util.Date;

/**
 * Enrolls the signed-in client in an enrollment (workshop).
 */
public class AsyncAddClientsToEnrollmentsRequest extends SOAPServerRequestAbstract<SoapMessageBuilder.AddClientsToEnrollmentsParam, AddClientsToEnrollmentsResponse> {
    private static final String ACTION = "AddClientsToEnrollments";

    /**
     * @param enrollDateForward the client is enrolled in the sessions from this day on
     */
    public AsyncAddClientsToEnrollmentsRequest(Integer classScheduleId, Date enrollDateForward, boolean sendEmail,
            Response.ErrorListener errorListener, Response.Listener<AddClientsToEnrollmentsResponse> listener) {
        // Only the parameters are stored here; the SOAP body is built later in buildSoapMessage.
        super(SoapMessageBuilder.CLASS_SERVICE, new SoapMessageBuilder.AddClientsToEnrollmentsParam(classScheduleId,
                enrollDateForward, sendEmail), errorListener, listener);
    }

    @Override
    protected String getSoapAction() {
        return ACTION;
    }

    @Override
    protected String buildSoapMessage(GymCredentials gymCredentials, SoapMessageBuilder.AddClientsToEnrollmentsParam params) {
        // The client ID comes from the credentials manager when the message is built, not when the
        // request is created, so it belongs to whoever is signed in at that moment; every other
        // value comes from the param object.
        return new SoapMessageBuilder(ACTION, gymCredentials)
                .add("ClientID", Application.getInstance().getCredentialsManager().getClientId())
                .add("ClassScheduleID", params.classScheduleId)
                .add("EnrollDateForward", params.enrollDateForward)
                .add("SendEmail", params.sendEmail)
                .build();
    }

    @Override
    protected BaseMindBodyResponseParser<AddClientsToEnrollmentsResponse> getXmlParser() {
        return new BaseMindBodyResponseParser<AddClientsToEnrollmentsResponse>(ACTION + "Result") {
            @Override
            protected AddClientsToEnrollmentsResponse createResponse() {
                return new AddClientsToEnrollmentsResponse();
            }

            @Override
            protected void parseResult(Element result, AddClientsToEnrollmentsResponse response) {
                // Each entry under "Enrollments" is read as a class schedule by
                // XmlModelReader.CLASS_SCHEDULE.
                response.setEnrollments(list(result, "Enrollments", XmlModelReader.CLASS_SCHEDULE));
            }
        };
    }
}
