/*
 * Builds and parses the SOAP call that creates one client or updates some of its fields. The
 * constructor packs the client and a map of element names to values into a ClientParam.
 * buildSoapMessage writes one Client element inside Clients: the client's ID comes first, then one
 * element per map entry. The card entry is the exception: its map value is never read, and the
 * card's parts come from the client object instead. The parser keeps only the first client the
 * server returns.
 */
package com.weldaza.fma.server.api.xml;

import com.android.volley.Response;
import com.weldaza.fma.accounts.GymCredentials;
import com.weldaza.fma.model.AddOrUpdateClientResponse;
import com.weldaza.fma.model.Client;
import com.weldaza.fma.model.ClientCreditCard;
import com.weldaza.fma.server.SOAPServerRequestAbstract;
import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder;
import com.weldaza.fma.server.api.xml.parsers.BaseMindBodyResponseParser;
import com.weldaza.fma.server.api.xml.parsers.XmlModelReader;

import org.w3c.dom.Element;

import java.util.List;
import java.util.Map;

/**
 * Creates a client (no ID) or updates the given fields of one.
 */
public class AsyncAddOrUpdateClientRequest extends SOAPServerRequestAbstract<SoapMessageBuilder.ClientParam, AddOrUpdateClientResponse> {
    private static final String ACTION = "AddOrUpdateClients";
    /**
     * The field-map key that stands for the whole card. It is matched by exact string equality, so
     * any other spelling is sent as a plain element.
     */
    private static final String CREDIT_CARD_FIELD = "ClientCreditCard";

    /**
     * @param client the client's ID (null for a new client) and its credit card
     * @param fields the client fields to send, by element name; the key "ClientCreditCard" sends
     *               the client's credit card
     */
    public AsyncAddOrUpdateClientRequest(Client client, Map<String, String> fields, Response.ErrorListener errorListener, Response.Listener<AddOrUpdateClientResponse> listener) {
        super(SoapMessageBuilder.CLIENT_SERVICE, new SoapMessageBuilder.ClientParam(client, fields), errorListener,
                listener);
    }

    @Override
    protected String getSoapAction() {
        return ACTION;
    }

    @Override
    protected String buildSoapMessage(GymCredentials gymCredentials, SoapMessageBuilder.ClientParam params) {
        // The ID is written before any field, whatever the map holds.
        SoapMessageBuilder builder = new SoapMessageBuilder(ACTION, gymCredentials)
                .open("Clients").open("Client")
                .add("ID", params.client.getId());
        // Fields are sent in the map's iteration order. A LinkedHashMap keeps the caller's order,
        // while a HashMap gives no fixed order.
        for (Map.Entry<String, String> field : params.fields.entrySet()) {
            if (CREDIT_CARD_FIELD.equals(field.getKey())) {
                ClientCreditCard card = params.client.getClientCreditCard();
                // If the card key is present but the client has no card, nothing at all is written
                // for that key.
                if (card != null) {
                    // The card form puts the whole card number in lastFour.
                    builder.open(CREDIT_CARD_FIELD)
                            .add("CardNumber", card.getLastFour())
                            .add("CardHolder", card.getCardHolder())
                            .add("ExpMonth", card.getExpMonth())
                            .add("ExpYear", card.getExpYear())
                            .add("Address", card.getAddress())
                            .add("City", card.getCity())
                            .add("PostalCode", card.getPostalCode())
                            .close(CREDIT_CARD_FIELD);
                }
            } else {
                // Every other key is used as the element name exactly as given, with its value as
                // the text.
                builder.add(field.getKey(), field.getValue());
            }
        }
        // Elements are closed in the reverse order of opening, Client before Clients, so the
        // nesting matches the open calls.
        return builder.close("Client").close("Clients").build();
    }

    @Override
    protected BaseMindBodyResponseParser<AddOrUpdateClientResponse> getXmlParser() {
        return new BaseMindBodyResponseParser<AddOrUpdateClientResponse>(ACTION + "Result") {
            @Override
            protected AddOrUpdateClientResponse createResponse() {
                return new AddOrUpdateClientResponse();
            }

            @Override
            protected void parseResult(Element result, AddOrUpdateClientResponse response) {
                List<Client> clients = list(result, "Clients", XmlModelReader.CLIENT);
                // Only the first returned client is kept. An empty list gives null, so listeners
                // must allow a null client.
                response.setClient(clients.isEmpty() ? null : clients.get(0));
            }
        };
    }
}
