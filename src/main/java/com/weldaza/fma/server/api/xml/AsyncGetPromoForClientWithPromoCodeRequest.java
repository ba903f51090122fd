/*
 * Looks up, through the sale service, the promotions a promo code gives one client. This request
 * takes the client id from the caller instead of reading it from the credentials manager. It packs
 * the id and the code into a PromoCodeParam and writes both into the message. The parser reads
 * each entry under Promos with the MBO_PROMO reader.
 */
package com.weldaza.fma.server.api.xml;

import com.android.volley.Response;
import com.weldaza.fma.accounts.GymCredentials;
import com.weldaza.fma.model.GetPromoForClientWithPromoCodeResponse;
import com.weldaza.fma.server.SOAPServerRequestAbstract;
import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder;
import com.weldaza.fma.server.api.xml.parsers.BaseMindBodyResponseParser;
import com.weldaza.fma.server.api.xml.parsers.XmlModelReader;

import org.w3c.dom.Element;

/**
 * Looks up the promotions a promo code gives a client.
 */
public class AsyncGetPromoForClientWithPromoCodeRequest extends SOAPServerRequestAbstract<SoapMessageBuilder.PromoCodeParam, GetPromoForClientWithPromoCodeResponse> {
    private static final String ACTION = "GetPromoForClientWithPromoCode";

    public AsyncGetPromoForClientWithPromoCodeRequest(String clientId, String promoCode, Response.ErrorListener errorListener,
            Response.Listener<GetPromoForClientWithPromoCodeResponse> listener) {
        // Whatever client id the caller passes is the one sent as ClientID, not the id held by the
        // credentials manager.
        super(SoapMessageBuilder.SALE_SERVICE, new SoapMessageBuilder.PromoCodeParam(clientId, promoCode),
                errorListener, listener);
    }

    @Override
    protected String getSoapAction() {
        return ACTION;
    }

    @Override
    protected String buildSoapMessage(GymCredentials gymCredentials, SoapMessageBuilder.PromoCodeParam params) {
        // ClientID is written before PromoCode, and both are taken from the param as given.
        return new SoapMessageBuilder(ACTION, gymCredentials)
                .add("ClientID", params.clientId)
                .add("PromoCode", params.promoCode)
                .build();
    }

    @Override
    protected BaseMindBodyResponseParser<GetPromoForClientWithPromoCodeResponse> getXmlParser() {
        return new BaseMindBodyResponseParser<GetPromoForClientWithPromoCodeResponse>(ACTION + "Result") {
            @Override
            protected GetPromoForClientWithPromoCodeResponse createResponse() {
                return new GetPromoForClientWithPromoCodeResponse();
            }

            @Override
            protected void parseResult(Element result, GetPromoForClientWithPromoCodeResponse response) {
                // Each child under Promos becomes one promotion via MBO_PROMO and is stored with
                // setMBOPromos.
                response.setMBOPromos(list(result, "Promos", XmlModelReader.MBO_PROMO));
            }
        };
    }
}
