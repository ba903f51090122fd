/*
 * Response with the client's services and a shared comparator that orders them by payment date
 * through GetClassesResponse.compareDates; any sorting is left to callers.
 */
package com.weldaza.fma.model;

import java.util.Comparator;
import java.util.List;

public class GetClientServicesResponse extends BaseMindBodyResponse {
    private static final Comparator<ClientService> SERVICE_BY_DATE = new Comparator<ClientService>() {
        @Override
        public int compare(ClientService lhs, ClientService rhs) {
            // Services with no payment date sort before dated ones. Two undated services compare
            // equal, so a stable sort such as Collections.sort keeps their original order.
            return GetClassesResponse.compareDates(lhs.getPaymentDate(), rhs.getPaymentDate());
        }
    };

    private List<ClientService> clientServices;

    public List<ClientService> getClientServices() {
        return clientServices;
    }

    public void setClientServices(List<ClientService> clientServices) {
        this.clientServices = clientServices;
    }

    /**
     * Orders services by the date they were paid, earliest first.
     */
    public static Comparator<ClientService> getSaleItemComparatorByDate() {
        return SERVICE_BY_DATE;
    }

    @Override
    public String toString() {
        return "GetClientServicesResponse [clientServices=" + clientServices + ", " + super.toString() + "]";
    }
}
