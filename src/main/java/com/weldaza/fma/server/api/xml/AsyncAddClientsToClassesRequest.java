/*
 * Builds and parses the AddClientsToClasses call of the class service. The constructor only stores
 * the class IDs and the waitlist and e-mail flags in an AddClientsToClassesParam. buildSoapMessage
 * later turns them into the message, together with the gym credentials and the current client ID.
 * getXmlParser supplies a parser whose parseResult reads the result's classes into the response
 * that createResponse makes.
 */
package com.weldaza.fma.server.api.xml;

import com.android.volley.Response;
import com.weldaza.fma.Application;
import com.weldaza.fma.accounts.GymCredentials;
import com.weldaza.fma.model.AddClientsToClassesResponse;
import com.weldaza.fma.server.SOAPServerRequestAbstract;
import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder;
import com.weldaza.fma.server.api.xml.parsers.BaseMindBodyResponseParser;
import com.weldaza.fma.server.api.xml.parsers.XmlModelReader;

import org.w3c.dom.Element;

import java.util.Arrays;

/**
 * Books the signed-in client into classes (or their waitlists).
 */
public class AsyncAddClientsToClassesRequest extends SOAPServerRequestAbstract<SoapMessageBuilder.AddClientsToClassesParam, AddClientsToClassesResponse> {
    /**
     * Used three ways: as the SOAP action, as the builder's action name, and, with "Result"
     * appended (AddClientsToClassesResult), as the result element name given to the parser.
     */
    private static final String ACTION = "AddClientsToClasses";

    /**
     * @param waitlist true to put the client on the classes' waitlists
     * @param sendEmail true to have the studio e-mail a confirmation
     */
    public AsyncAddClientsToClassesRequest(Integer[] classIds, boolean waitlist, boolean sendEmail, Response.ErrorListener errorListener, Response.Listener<AddClientsToClassesResponse> listener) {
        super(SoapMessageBuilder.CLASS_SERVICE, new SoapMessageBuilder.AddClientsToClassesParam(classIds, waitlist,
                sendEmail), errorListener, listener);
    }

    @Override
    protected String getSoapAction() {
        return ACTION;
    }

    /**
     * A null class-ID array is passed on to addList as null, not as an empty list.
     */
    @Override
    protected String buildSoapMessage(GymCredentials gymCredentials, SoapMessageBuilder.AddClientsToClassesParam params) {
        // The client is read when the body is built: a booking is prepared before the client check.
        return new SoapMessageBuilder(ACTION, gymCredentials)
                .add("ClientID", Application.getInstance().getCredentialsManager().getClientId())
                .addList("ClassIDs", "ID", params.classIds != null ? Arrays.asList(params.classIds) : null)
                .add("Waitlist", params.waitlist)
                .add("SendEmail", params.sendEmail)
                .build();
    }

    @Override
    protected BaseMindBodyResponseParser<AddClientsToClassesResponse> getXmlParser() {
        return new BaseMindBodyResponseParser<AddClientsToClassesResponse>(ACTION + "Result") {
            @Override
            protected AddClientsToClassesResponse createResponse() {
                return new AddClientsToClassesResponse();
            }

            @Override
            protected void parseResult(Element result, AddClientsToClassesResponse response) {
                // Each entry of the result's "Classes" list is read by XmlModelReader.CLASS_DATA.
                response.setClasses(list(result, "Classes", XmlModelReader.CLASS_DATA));
            }
        };
    }
}
