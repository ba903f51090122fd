/*
 * Asks the sale service which credit card types the studio accepts. The request takes no
 * parameters, so the message holds only the action and the gym credentials. The parser stores the
 * strings found under CardTypes on the response.
 */
package com.weldaza.fma.server.api.xml;

import com.android.volley.Response;
import com.weldaza.fma.accounts.GymCredentials;
import com.weldaza.fma.model.GetAcceptedCardTypeResponse;
import com.weldaza.fma.server.SOAPServerRequestAbstract;
import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder;
import com.weldaza.fma.server.api.xml.parsers.BaseMindBodyResponseParser;
import com.weldaza.fma.server.api.xml.parsers.XmlModelReader;

import org.w3c.dom.Element;

/**
 * Lists the names of the credit card types the studio accepts.
 */
public class AsyncGetAcceptedCardTypeRequest extends SOAPServerRequestAbstract<Void, GetAcceptedCardTypeResponse> {
    private static final String ACTION = "GetAcceptedCardType";

    public AsyncGetAcceptedCardTypeRequest(Response.ErrorListener errorListener, Response.Listener<GetAcceptedCardTypeResponse> listener) {
        // The parameters are typed Void and passed as null, and buildSoapMessage never reads them.
        super(SoapMessageBuilder.SALE_SERVICE, null, errorListener, listener);
    }

    @Override
    protected String getSoapAction() {
        return ACTION;
    }

    @Override
    protected String buildSoapMessage(GymCredentials gymCredentials, Void params) {
        // The body carries only what the builder itself adds from the action name and the
        // credentials.
        return new SoapMessageBuilder(ACTION, gymCredentials)
                .build();
    }

    @Override
    protected BaseMindBodyResponseParser<GetAcceptedCardTypeResponse> getXmlParser() {
        return new BaseMindBodyResponseParser<GetAcceptedCardTypeResponse>(ACTION + "Result") {
            @Override
            protected GetAcceptedCardTypeResponse createResponse() {
                return new GetAcceptedCardTypeResponse();
            }

            @Override
            protected void parseResult(Element result, GetAcceptedCardTypeResponse response) {
                // The card type names are stored exactly as the strings helper returns them from
                // CardTypes.
                response.setCards(strings(result, "CardTypes"));
            }
        };
    }
}
