/*
 * Asks the site service for the schedule tabs set up for client mode. The request takes no
 * parameters, so the message holds only the action and the gym credentials. The parser reads each
 * item under Tabs with the MBO_TAB reader and stores the list on the response.
 */
package com.weldaza.fma.server.api.xml;

import com.android.volley.Response;
import com.weldaza.fma.accounts.GymCredentials;
import com.weldaza.fma.model.GetClientModeTabResponse;
import com.weldaza.fma.server.SOAPServerRequestAbstract;
import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder;
import com.weldaza.fma.server.api.xml.parsers.BaseMindBodyResponseParser;
import com.weldaza.fma.server.api.xml.parsers.XmlModelReader;

import org.w3c.dom.Element;

/**
 * Gets the schedule tabs the studio set up for client mode.
 */
public class AsyncGetClientModeTabRequest extends SOAPServerRequestAbstract<Void, GetClientModeTabResponse> {
    private static final String ACTION = "GetClientModeTab";

    public AsyncGetClientModeTabRequest(Response.ErrorListener errorListener, Response.Listener<GetClientModeTabResponse> listener) {
        // This is the only request here sent to SITE_SERVICE. Its parameters are typed Void and
        // passed as null.
        super(SoapMessageBuilder.SITE_SERVICE, null, errorListener, listener);
    }

    @Override
    protected String getSoapAction() {
        return ACTION;
    }

    @Override
    protected String buildSoapMessage(GymCredentials gymCredentials, Void params) {
        // The body carries nothing beyond what the builder writes from the action name and the
        // credentials.
        return new SoapMessageBuilder(ACTION, gymCredentials)
                .build();
    }

    @Override
    protected BaseMindBodyResponseParser<GetClientModeTabResponse> getXmlParser() {
        return new BaseMindBodyResponseParser<GetClientModeTabResponse>(ACTION + "Result") {
            @Override
            protected GetClientModeTabResponse createResponse() {
                return new GetClientModeTabResponse();
            }

            @Override
            protected void parseResult(Element result, GetClientModeTabResponse response) {
                // Every item under Tabs becomes one tab, read by XmlModelReader.MBO_TAB.
                response.setMboTabs(list(result, "Tabs", XmlModelReader.MBO_TAB));
            }
        };
    }
}
