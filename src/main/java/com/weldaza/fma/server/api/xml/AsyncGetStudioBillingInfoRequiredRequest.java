/*
 * Fetches the alerts on the signed-in client from the client service. It takes no parameters; the
 * client id is read from the credentials manager when the message is built. The parser stores each
 * entry under ClientAlerts as a client alert, so missing billing information arrives as one alert
 * in a list rather than as a yes-or-no flag.
 */
package com.weldaza.fma.server.api.xml;

import com.android.volley.Response;
import com.weldaza.fma.Application;
import com.weldaza.fma.accounts.GymCredentials;
import com.weldaza.fma.model.GetStudioBillingInfoRequiredResponse;
import com.weldaza.fma.server.SOAPServerRequestAbstract;
import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder;
import com.weldaza.fma.server.api.xml.parsers.BaseMindBodyResponseParser;
import com.weldaza.fma.server.api.xml.parsers.XmlModelReader;

import org.w3c.dom.Element;

/**
 * Gets the alerts on the signed-in client, such as missing billing information.
 */
public class AsyncGetStudioBillingInfoRequiredRequest extends SOAPServerRequestAbstract<Void, GetStudioBillingInfoRequiredResponse> {
    private static final String ACTION = "GetStudioBillingInfoRequired";

    public AsyncGetStudioBillingInfoRequiredRequest(Response.ErrorListener errorListener, Response.Listener<GetStudioBillingInfoRequiredResponse> listener) {
        // Null params because the only input, the client id, is fetched at build time.
        super(SoapMessageBuilder.CLIENT_SERVICE, null, errorListener, listener);
    }

    @Override
    protected String getSoapAction() {
        return ACTION;
    }

    @Override
    protected String buildSoapMessage(GymCredentials gymCredentials, Void params) {
        // The ClientID value is the one held by the credentials manager at build time.
        return new SoapMessageBuilder(ACTION, gymCredentials)
                .add("ClientID", Application.getInstance().getCredentialsManager().getClientId())
                .build();
    }

    @Override
    protected BaseMindBodyResponseParser<GetStudioBillingInfoRequiredResponse> getXmlParser() {
        return new BaseMindBodyResponseParser<GetStudioBillingInfoRequiredResponse>(ACTION + "Result") {
            @Override
            protected GetStudioBillingInfoRequiredResponse createResponse() {
                return new GetStudioBillingInfoRequiredResponse();
            }

            @Override
            protected void parseResult(Element result, GetStudioBillingInfoRequiredResponse response) {
                // Each child under ClientAlerts becomes one alert through CLIENT_ALERT; the
                // response carries the whole list.
                response.setClientAlerts(list(result, "ClientAlerts", XmlModelReader.CLIENT_ALERT));
            }
        };
    }
}
