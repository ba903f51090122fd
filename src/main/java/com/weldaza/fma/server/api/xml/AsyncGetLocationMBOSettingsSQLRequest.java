/*
 * Reads the settings of the gym's location from the site service. Nothing besides the action and
 * the gym credentials goes into the message. The parser passes the LocationMBOSettings child of
 * the result to readLocationMBOSettings and stores the single settings object it builds on the
 * response.
 */
package com.weldaza.fma.server.api.xml;

import com.android.volley.Response;
import com.weldaza.fma.accounts.GymCredentials;
import com.weldaza.fma.model.GetLocationMBOSettingsResponse;
import com.weldaza.fma.server.SOAPServerRequestAbstract;
import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder;
import com.weldaza.fma.server.api.xml.parsers.BaseMindBodyResponseParser;
import com.weldaza.fma.server.api.xml.parsers.XmlModelReader;

import org.w3c.dom.Element;

/**
 * Gets the settings of the gym's location (locale, currency, booking rules).
 */
public class AsyncGetLocationMBOSettingsSQLRequest extends SOAPServerRequestAbstract<Void, GetLocationMBOSettingsResponse> {
    private static final String ACTION = "GetLocationMBOSettings";

    public AsyncGetLocationMBOSettingsSQLRequest(Response.ErrorListener errorListener, Response.Listener<GetLocationMBOSettingsResponse> listener) {
        // Goes to the site service rather than the client service; params are null to match Void.
        super(SoapMessageBuilder.SITE_SERVICE, null, errorListener, listener);
    }

    @Override
    protected String getSoapAction() {
        return ACTION;
    }

    @Override
    protected String buildSoapMessage(GymCredentials gymCredentials, Void params) {
        // No client id or other field is added, so every caller gets the same settings for the
        // given credentials.
        return new SoapMessageBuilder(ACTION, gymCredentials)
                .build();
    }

    @Override
    protected BaseMindBodyResponseParser<GetLocationMBOSettingsResponse> getXmlParser() {
        return new BaseMindBodyResponseParser<GetLocationMBOSettingsResponse>(ACTION + "Result") {
            @Override
            protected GetLocationMBOSettingsResponse createResponse() {
                return new GetLocationMBOSettingsResponse();
            }

            @Override
            protected void parseResult(Element result, GetLocationMBOSettingsResponse response) {
                // One settings object per reply, not a list. This line does not check whether the
                // LocationMBOSettings child exists.
                response.setLocationSettings(XmlModelReader.readLocationMBOSettings(child(result, "LocationMBOSettings")));
            }
        };
    }
}
