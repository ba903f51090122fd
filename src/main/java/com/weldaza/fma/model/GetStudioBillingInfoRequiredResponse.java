/*
 * Response holding the ClientAlert list the studio returns, each alert tagged with a
 * ClientAlertType such as MISSING_BILLING_INFO; toString prints the list, then the base text.
 */
package com.weldaza.fma.model;

import java.util.List;

public class GetStudioBillingInfoRequiredResponse extends BaseMindBodyResponse {
    private List<ClientAlert> clientAlerts;

    public List<ClientAlert> getClientAlerts() {
        return clientAlerts;
    }

    public void setClientAlerts(List<ClientAlert> clientAlerts) {
        this.clientAlerts = clientAlerts;
    }

    @Override
    public String toString() {
        return "GetStudioBillingInfoRequiredResponse [clientAlerts=" + clientAlerts + ", " + super.toString() + "]";
    }
}
