/*
 * Fetches the studio's liability release through the client service. The message carries only what
 * the builder adds from the action and the gym credentials. The parser hands the LiabilityInfo
 * child of the result to readLiabilityInfo and stores the one object it returns on the response.
 */
package com.weldaza.fma.server.api.xml;

import com.android.volley.Response;
import com.weldaza.fma.accounts.GymCredentials;
import com.weldaza.fma.model.GetLiabilityInfoResponse;
import com.weldaza.fma.server.SOAPServerRequestAbstract;
import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder;
import com.weldaza.fma.server.api.xml.parsers.BaseMindBodyResponseParser;
import com.weldaza.fma.server.api.xml.parsers.XmlModelReader;

import org.w3c.dom.Element;

/**
 * Gets the studio's liability release text and whether clients must accept it.
 */
public class AsyncGetLiabilityInfoSQLRequest extends SOAPServerRequestAbstract<Void, GetLiabilityInfoResponse> {
    private static final String ACTION = "GetLiabilityInfo";

    public AsyncGetLiabilityInfoSQLRequest(Response.ErrorListener errorListener, Response.Listener<GetLiabilityInfoResponse> listener) {
        // Null params because the Void type parameter means nothing is passed in.
        super(SoapMessageBuilder.CLIENT_SERVICE, null, errorListener, listener);
    }

    @Override
    protected String getSoapAction() {
        return ACTION;
    }

    @Override
    protected String buildSoapMessage(GymCredentials gymCredentials, Void params) {
        // No client id is added, so the message does not depend on who is signed in.
        return new SoapMessageBuilder(ACTION, gymCredentials)
                .build();
    }

    @Override
    protected BaseMindBodyResponseParser<GetLiabilityInfoResponse> getXmlParser() {
        return new BaseMindBodyResponseParser<GetLiabilityInfoResponse>(ACTION + "Result") {
            @Override
            protected GetLiabilityInfoResponse createResponse() {
                return new GetLiabilityInfoResponse();
            }

            @Override
            protected void parseResult(Element result, GetLiabilityInfoResponse response) {
                // A single object, not a list, is read. This line adds no check of its own for a
                // missing LiabilityInfo child; that case is left to child and readLiabilityInfo.
                response.setLiabilityInfo(XmlModelReader.readLiabilityInfo(child(result, "LiabilityInfo")));
            }
        };
    }
}
