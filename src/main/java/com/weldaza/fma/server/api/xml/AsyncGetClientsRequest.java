/*
 * Fetches the signed-in client's record from the client service and can ask the server, through an
 * extra header, to add the user to the site. The request has no body parameters (Void):
 * buildSoapMessage reads the client id from the credentials manager. The parser keeps only the
 * first client of the reply. getHeaders adds the add-user flag to the base headers when it was
 * requested at construction.
 */
package com.weldaza.fma.server.api.xml;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.weldaza.fma.Application;
import com.weldaza.fma.accounts.GymCredentials;
import com.weldaza.fma.model.Client;
import com.weldaza.fma.model.GetClientsResponse;
import com.weldaza.fma.server.SOAPServerRequestAbstract;
import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder;
import com.weldaza.fma.server.api.xml.parsers.BaseMindBodyResponseParser;
import com.weldaza.fma.server.api.xml.parsers.XmlModelReader;

import org.w3c.dom.Element;

import java.util.List;
import java.util.Map;

/**
 * Gets the signed-in client of the site.
 */
public class AsyncGetClientsRequest extends SOAPServerRequestAbstract<Void, GetClientsResponse> {
    private static final String ACTION = "GetClients";
    /**
     * Fixed at construction and read only by getHeaders, so the choice cannot change once the
     * request exists.
     */
    private final boolean sendAddUser;

    /**
     * @param throwExceptionIfNoSuccess true to report an unsuccessful reply to the error listener
     */
    public AsyncGetClientsRequest(Response.ErrorListener errorListener, Response.Listener<GetClientsResponse> listener, boolean throwExceptionIfNoSuccess) {
        // Delegates with sendAddUser false, so callers of this form never send the add-user
        // header.
        this(errorListener, listener, throwExceptionIfNoSuccess, false);
    }

    /**
     * @param sendAddUser true to ask the server to add the signed-in user to the site as a client
     */
    public AsyncGetClientsRequest(Response.ErrorListener errorListener, Response.Listener<GetClientsResponse> listener, boolean throwExceptionIfNoSuccess,
            boolean sendAddUser) {
        // Null params match the Void type parameter; buildSoapMessage does not read them.
        super(SoapMessageBuilder.CLIENT_SERVICE, null, errorListener, listener);
        this.sendAddUser = sendAddUser;
        // Stored on the base request; this class does not read the flag again.
        setThrowExceptionIfNoSuccess(throwExceptionIfNoSuccess);
    }

    @Override
    protected String getSoapAction() {
        return ACTION;
    }

    @Override
    protected String buildSoapMessage(GymCredentials gymCredentials, Void params) {
        // Without a stored client the server looks up the client of the signed-in user (token).
        return new SoapMessageBuilder(ACTION, gymCredentials)
                .add("ClientID", Application.getInstance().getCredentialsManager().getClientId())
                .build();
    }

    @Override
    protected BaseMindBodyResponseParser<GetClientsResponse> getXmlParser() {
        return new BaseMindBodyResponseParser<GetClientsResponse>(ACTION + "Result") {
            @Override
            protected GetClientsResponse createResponse() {
                return new GetClientsResponse();
            }

            @Override
            protected void parseResult(Element result, GetClientsResponse response) {
                List<Client> clients = list(result, "Clients", XmlModelReader.CLIENT);
                // An empty Clients list gives a null client rather than an error, so listeners
                // must handle null. With several clients only clients.get(0) is kept and the rest
                // are dropped.
                response.setClient(clients.isEmpty() ? null : clients.get(0));
            }
        };
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Starts from the base headers and adds to that map, so any header the base sets is kept.
        Map<String, String> headers = super.getHeaders();
        if (sendAddUser) {
            // When sendAddUser is false the header is left out entirely rather than sent with a
            // false value.
            headers.put(SOAP_ADD_USER_HEADER, "true");
        }
        return headers;
    }
}
