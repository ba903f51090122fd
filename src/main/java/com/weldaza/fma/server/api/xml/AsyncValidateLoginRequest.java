/*
 * Checks a studio username and password through the client service. The constructor packs both
 * into a ValidateLoginParam, and buildSoapMessage writes them as Username and Password after the
 * gym ids. The reply's ValidateLoginResult is read into a GetClientsResponse that carries the
 * single Client element found. ACTION ties the SOAP action, the request element and the result tag
 * together.
 */
package com.weldaza.fma.server.api.xml;

import com.android.volley.Response;
import com.weldaza.fma.accounts.GymCredentials;
import com.weldaza.fma.model.GetClientsResponse;
import com.weldaza.fma.server.SOAPServerRequestAbstract;
import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder;
import com.weldaza.fma.server.api.xml.parsers.BaseMindBodyResponseParser;
import com.weldaza.fma.server.api.xml.parsers.XmlModelReader;

import org.w3c.dom.Element;

/**
 * Checks a client's studio username and password; the reply holds the client.
 */
public class AsyncValidateLoginRequest extends SOAPServerRequestAbstract<SoapMessageBuilder.ValidateLoginParam, GetClientsResponse> {
    private static final String ACTION = "ValidateLogin";

    public AsyncValidateLoginRequest(String username, String password, Response.ErrorListener errorListener, Response.Listener<GetClientsResponse> listener) {
        super(SoapMessageBuilder.CLIENT_SERVICE, new SoapMessageBuilder.ValidateLoginParam(username, password),
                errorListener, listener);
    }

    @Override
    protected String getSoapAction() {
        return ACTION;
    }

    @Override
    protected String buildSoapMessage(GymCredentials gymCredentials, SoapMessageBuilder.ValidateLoginParam params) {
        // Both values pass through escape, so characters such as & or < in a password reach the
        // server as entities, not markup; a null username or password leaves its element out
        // entirely.
        return new SoapMessageBuilder(ACTION, gymCredentials)
                .add("Username", params.username)
                .add("Password", params.password)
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
                // child returns null when there is no Client element, and CLIENT.read returns null
                // for that, so a reply without a client gives a response whose client is null;
                // Status, ErrorCode and Message are still filled by parse.
                response.setClient(XmlModelReader.CLIENT.read(child(result, "Client")));
            }
        };
    }
}
