/*
 * Response wrapping a single Client; the field is null until set, and toString prints it followed
 * by the base response's text.
 */
package com.weldaza.fma.model;

public class GetClientsResponse extends BaseMindBodyResponse {
    private Client client;

    public Client getClient() {
        return client;
    }

    public void setClient(Client client) {
        this.client = client;
    }

    @Override
    public String toString() {
        return "GetClientsResponse [client=" + client + ", " + super.toString() + "]";
    }
}
