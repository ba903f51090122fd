/*
 * Asks the client service for the choices of the Referred By field. The request takes no
 * parameters, so the message holds only the action and the gym credentials. The parser stores the
 * plain strings found under ReferralTypes on the response, without any model reader.
 */
package com.weldaza.fma.server.api.xml;

import com.android.volley.Response;
import com.weldaza.fma.accounts.GymCredentials;
import com.weldaza.fma.model.GetClientReferralTypesResponse;
import com.weldaza.fma.server.SOAPServerRequestAbstract;
import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder;
import com.weldaza.fma.server.api.xml.parsers.BaseMindBodyResponseParser;
import com.weldaza.fma.server.api.xml.parsers.XmlModelReader;

import org.w3c.dom.Element;

/**
 * Gets the choices of the Referred By field.
 */
public class AsyncGetClientReferralTypesRequest extends SOAPServerRequestAbstract<Void, GetClientReferralTypesResponse> {
    private static final String ACTION = "GetClientReferralTypes";

    public AsyncGetClientReferralTypesRequest(Response.ErrorListener errorListener, Response.Listener<GetClientReferralTypesResponse> listener) {
        // The parameters are typed Void and passed as null, and buildSoapMessage never reads them.
        super(SoapMessageBuilder.CLIENT_SERVICE, null, errorListener, listener);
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
    protected BaseMindBodyResponseParser<GetClientReferralTypesResponse> getXmlParser() {
        return new BaseMindBodyResponseParser<GetClientReferralTypesResponse>(ACTION + "Result") {
            @Override
            protected GetClientReferralTypesResponse createResponse() {
                return new GetClientReferralTypesResponse();
            }

            @Override
            protected void parseResult(Element result, GetClientReferralTypesResponse response) {
                // The referral types are stored exactly as the strings helper returns them from
                // ReferralTypes.
                response.setClientReferralTypes(strings(result, "ReferralTypes"));
            }
        };
    }
}
