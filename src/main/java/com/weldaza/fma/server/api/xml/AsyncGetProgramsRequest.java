/*
 * Gets the site's programs from the site service. The params slot of the base request holds a
 * single Boolean, the online-only filter. buildSoapMessage writes it as OnlineOnly, and the parser
 * reads each entry under Programs with the PROGRAM reader.
 */
package com.weldaza.fma.server.api.xml;

import com.android.volley.Response;
import com.weldaza.fma.accounts.GymCredentials;
import com.weldaza.fma.model.GetProgramsResponse;
import com.weldaza.fma.server.SOAPServerRequestAbstract;
import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder;
import com.weldaza.fma.server.api.xml.parsers.BaseMindBodyResponseParser;
import com.weldaza.fma.server.api.xml.parsers.XmlModelReader;

import org.w3c.dom.Element;

/**
 * Gets the programs of the site.
 */
public class AsyncGetProgramsRequest extends SOAPServerRequestAbstract<Boolean, GetProgramsResponse> {
    private static final String ACTION = "GetPrograms";

    /**
     * @param onlineOnly true for only the programs sold online
     */
    public AsyncGetProgramsRequest(boolean onlineOnly, Response.ErrorListener errorListener, Response.Listener<GetProgramsResponse> listener) {
        // The primitive onlineOnly is autoboxed into the Boolean params, so params is never null
        // when built through this constructor.
        super(SoapMessageBuilder.SITE_SERVICE, onlineOnly, errorListener, listener);
    }

    @Override
    protected String getSoapAction() {
        return ACTION;
    }

    @Override
    protected String buildSoapMessage(GymCredentials gymCredentials, Boolean params) {
        return new SoapMessageBuilder(ACTION, gymCredentials)
                .add("OnlineOnly", params)
                .build();
    }

    @Override
    protected BaseMindBodyResponseParser<GetProgramsResponse> getXmlParser() {
        return new BaseMindBodyResponseParser<GetProgramsResponse>(ACTION + "Result") {
            @Override
            protected GetProgramsResponse createResponse() {
                return new GetProgramsResponse();
            }

            @Override
            protected void parseResult(Element result, GetProgramsResponse response) {
                // Each child under Programs is turned into one model object by PROGRAM.
                response.setPrograms(list(result, "Programs", XmlModelReader.PROGRAM));
            }
        };
    }
}
