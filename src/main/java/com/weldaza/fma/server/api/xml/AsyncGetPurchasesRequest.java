/*
 * Fetches the signed-in client's purchases between two dates from the client service. The
 * constructor fills a DateRangeParam whose id slot stays null. buildSoapMessage sends the stored
 * client id together with the dates. The parser turns each entry under Purchases into a sale item
 * with the SALE_ITEM reader.
 */
package com.weldaza.fma.server.api.xml;

import com.android.volley.Response;
import com.weldaza.fma.Application;
import com.weldaza.fma.accounts.GymCredentials;
import com.weldaza.fma.model.GetPurchasesResponse;
import com.weldaza.fma.server.SOAPServerRequestAbstract;
import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder;
import com.weldaza.fma.server.api.xml.parsers.BaseMindBodyResponseParser;
import com.weldaza.fma.server.api.xml.parsers.XmlModelReader;

import org.w3c.dom.Element;

import java.util.Date;

/**
 * Gets what the signed-in client bought between two days.
 */
public class AsyncGetPurchasesRequest extends SOAPServerRequestAbstract<SoapMessageBuilder.DateRangeParam, GetPurchasesResponse> {
    private static final String ACTION = "GetPurchases";

    public AsyncGetPurchasesRequest(Date startDate, Date endDate, Response.ErrorListener errorListener, Response.Listener<GetPurchasesResponse> listener) {
        // The third DateRangeParam argument is its id slot; it is null here and buildSoapMessage
        // never reads params.id.
        super(SoapMessageBuilder.CLIENT_SERVICE, new SoapMessageBuilder.DateRangeParam(startDate, endDate, null),
                errorListener, listener);
    }

    @Override
    protected String getSoapAction() {
        return ACTION;
    }

    @Override
    protected String buildSoapMessage(GymCredentials gymCredentials, SoapMessageBuilder.DateRangeParam params) {
        // The client id is read from the credentials manager when the message is built, not passed
        // in by the caller.
        return new SoapMessageBuilder(ACTION, gymCredentials)
                .add("ClientID", Application.getInstance().getCredentialsManager().getClientId())
                .add("StartDate", params.startDate)
                .add("EndDate", params.endDate)
                .build();
    }

    @Override
    protected BaseMindBodyResponseParser<GetPurchasesResponse> getXmlParser() {
        return new BaseMindBodyResponseParser<GetPurchasesResponse>(ACTION + "Result") {
            @Override
            protected GetPurchasesResponse createResponse() {
                return new GetPurchasesResponse();
            }

            @Override
            protected void parseResult(Element result, GetPurchasesResponse response) {
                // The reply's Purchases entries are stored through setSaleItems; the element name
                // and the model name differ.
                response.setSaleItems(list(result, "Purchases", XmlModelReader.SALE_ITEM));
            }
        };
    }
}
