/*
 * Response holding a list of Service objects; the list is null until set, and toString prints it,
 * then the base response's own text.
 */
package com.weldaza.fma.model;

import java.util.List;

public class GetServicesResponse extends BaseMindBodyResponse {
    private List<Service> services;

    public List<Service> getServices() {
        return services;
    }

    public void setServices(List<Service> services) {
        this.services = services;
    }

    @Override
    public String toString() {
        return "GetServicesResponse [services=" + services + ", " + super.toString() + "]";
    }
}
