/*
 * Fetches appointment session types for a set of programs from the site service. The program ids
 * travel as one comma separated string inside a GetSessionTypesParam until buildSoapMessage splits
 * them into an ID list under ProgramIDs. No client id is sent. The parser reads each entry under
 * SessionTypes with the SESSION_TYPE reader.
 */
package com.weldaza.fma.server.api.xml;

import com.android.volley.Response;
import com.weldaza.fma.accounts.GymCredentials;
import com.weldaza.fma.model.GetSessionTypesResponse;
import com.weldaza.fma.server.SOAPServerRequestAbstract;
import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder;
import com.weldaza.fma.server.api.xml.parsers.BaseMindBodyResponseParser;
import com.weldaza.fma.server.api.xml.parsers.XmlModelReader;

import org.w3c.dom.Element;

/**
 * Gets the appointment session types of some programs.
 */
public class AsyncGetSessionTypesSQLRequest extends SOAPServerRequestAbstract<SoapMessageBuilder.GetSessionTypesParam, GetSessionTypesResponse> {
    private static final String ACTION = "GetSessionTypes";

    /**
     * @param programIds comma separated program ids of the tab
     */
    public AsyncGetSessionTypesSQLRequest(String programIds, Response.ErrorListener errorListener, Response.Listener<GetSessionTypesResponse> listener) {
        // The id string is kept whole in the param and split only when the message is built.
        super(SoapMessageBuilder.SITE_SERVICE, new SoapMessageBuilder.GetSessionTypesParam(programIds),
                errorListener, listener);
    }

    @Override
    protected String getSoapAction() {
        return ACTION;
    }

    @Override
    protected String buildSoapMessage(GymCredentials gymCredentials, SoapMessageBuilder.GetSessionTypesParam params) {
        // Ids returned by splitIds are listed under ProgramIDs, one ID element each. Nothing else
        // beyond the action and credentials is added.
        return new SoapMessageBuilder(ACTION, gymCredentials)
                .addList("ProgramIDs", "ID", SoapMessageBuilder.splitIds(params.programIds))
                .build();
    }

    @Override
    protected BaseMindBodyResponseParser<GetSessionTypesResponse> getXmlParser() {
        return new BaseMindBodyResponseParser<GetSessionTypesResponse>(ACTION + "Result") {
            @Override
            protected GetSessionTypesResponse createResponse() {
                return new GetSessionTypesResponse();
            }

            @Override
            protected void parseResult(Element result, GetSessionTypesResponse response) {
                // Each child under SessionTypes becomes one session type through SESSION_TYPE.
                response.setSessionTypes(list(result, "SessionTypes", XmlModelReader.SESSION_TYPE));
            }
        };
    }
}
