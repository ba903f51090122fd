/*
 * Asks the client service for the signed-in client's pricing options within a date range, for some
 * programs and session types. The constructor packs the dates, the two id arrays and the
 * active-only flag into a GetClientServicesParam. buildSoapMessage writes ClientID from the
 * credentials manager, then each array as a list of ID children, then the dates and the flag. The
 * parser reads each item under ClientServices with the CLIENT_SERVICE reader.
 */
package com.weldaza.fma.server.api.xml;

import com.android.volley.Response;
import com.weldaza.fma.Application;
import com.weldaza.fma.accounts.GymCredentials;
import com.weldaza.fma.model.GetClientServicesResponse;
import com.weldaza.fma.server.SOAPServerRequestAbstract;
import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder;
import com.weldaza.fma.server.api.xml.parsers.BaseMindBodyResponseParser;
import com.weldaza.fma.server.api.xml.parsers.XmlModelReader;

import org.w3c.dom.Element;

import java.util.Date;

/**
 * Gets the services (pricing options) of the signed-in client for some programs.
 */
public class AsyncGetClientServicesRequest extends SOAPServerRequestAbstract<SoapMessageBuilder.GetClientServicesParam, GetClientServicesResponse> {
    private static final String ACTION = "GetClientServices";

    /**
     * @param sessionTypeIds null for every session type
     * @param showActiveOnly true for only the services active now
     */
    public AsyncGetClientServicesRequest(Date startDate, Date endDate, int[] programIds, int[] sessionTypeIds,
            boolean showActiveOnly, Response.ErrorListener errorListener, Response.Listener<GetClientServicesResponse> listener) {
        // The id arrays are handed to GetClientServicesParam as given. Per this constructor's
        // contract, a null sessionTypeIds means every session type.
        super(SoapMessageBuilder.CLIENT_SERVICE, new SoapMessageBuilder.GetClientServicesParam(startDate, endDate,
                programIds, sessionTypeIds, showActiveOnly), errorListener, listener);
    }

    @Override
    protected String getSoapAction() {
        return ACTION;
    }

    @Override
    protected String buildSoapMessage(GymCredentials gymCredentials, SoapMessageBuilder.GetClientServicesParam params) {
        // ClientID is read from the credentials manager when the message is built, not when the
        // request is constructed.
        return new SoapMessageBuilder(ACTION, gymCredentials)
                .add("ClientID", Application.getInstance().getCredentialsManager().getClientId())
                .addList("ProgramIDs", "ID", SoapMessageBuilder.toList(params.programIds))
                .addList("SessionTypeIDs", "ID", SoapMessageBuilder.toList(params.sessionTypeIds))
                .add("StartDate", params.startDate)
                .add("EndDate", params.endDate)
                .add("ShowActiveOnly", params.showActiveOnly)
                .build();
    }

    @Override
    protected BaseMindBodyResponseParser<GetClientServicesResponse> getXmlParser() {
        return new BaseMindBodyResponseParser<GetClientServicesResponse>(ACTION + "Result") {
            @Override
            protected GetClientServicesResponse createResponse() {
                return new GetClientServicesResponse();
            }

            @Override
            protected void parseResult(Element result, GetClientServicesResponse response) {
                // Every item under ClientServices becomes one service, read by
                // XmlModelReader.CLIENT_SERVICE.
                response.setClientServices(list(result, "ClientServices", XmlModelReader.CLIENT_SERVICE));
            }
        };
    }
}
