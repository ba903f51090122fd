/*
 * Asks the client service for the signed-in client together with its account balance. The request
 * takes no parameters. The message holds only the client ID, read from the credentials manager
 * when the message is built. The parser keeps the first client of the returned list.
 */
package com.weldaza.fma.server.api.xml;

import com.android.volley.Response;
import com.weldaza.fma.Application;
import com.weldaza.fma.accounts.GymCredentials;
import com.weldaza.fma.model.Client;
import com.weldaza.fma.model.GetClientAccountBalancesResponse;
import com.weldaza.fma.server.SOAPServerRequestAbstract;
import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder;
import com.weldaza.fma.server.api.xml.parsers.BaseMindBodyResponseParser;
import com.weldaza.fma.server.api.xml.parsers.XmlModelReader;

import org.w3c.dom.Element;

import java.util.List;

/**
 * Gets the signed-in client with its account balance.
 */
public class AsyncGetClientAccountBalancesRequest extends SOAPServerRequestAbstract<Void, GetClientAccountBalancesResponse> {
    private static final String ACTION = "GetClientAccountBalances";

    public AsyncGetClientAccountBalancesRequest(Response.ErrorListener errorListener, Response.Listener<GetClientAccountBalancesResponse> listener) {
        // The parameters are typed Void and passed as null, because the one value sent comes from
        // the credentials manager.
        super(SoapMessageBuilder.CLIENT_SERVICE, null, errorListener, listener);
    }

    @Override
    protected String getSoapAction() {
        return ACTION;
    }

    @Override
    protected String buildSoapMessage(GymCredentials gymCredentials, Void params) {
        // ClientID is the only element added beyond what the builder writes from the action name
        // and the credentials.
        return new SoapMessageBuilder(ACTION, gymCredentials)
                .add("ClientID", Application.getInstance().getCredentialsManager().getClientId())
                .build();
    }

    @Override
    protected BaseMindBodyResponseParser<GetClientAccountBalancesResponse> getXmlParser() {
        return new BaseMindBodyResponseParser<GetClientAccountBalancesResponse>(ACTION + "Result") {
            @Override
            protected GetClientAccountBalancesResponse createResponse() {
                return new GetClientAccountBalancesResponse();
            }

            @Override
            protected void parseResult(Element result, GetClientAccountBalancesResponse response) {
                List<Client> clients = list(result, "Clients", XmlModelReader.CLIENT);
                // Only the first returned client is kept. An empty Clients list gives null, so
                // listeners must handle a null client before reading its balance.
                response.setClient(clients.isEmpty() ? null : clients.get(0));
            }
        };
    }
}
