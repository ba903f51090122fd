/*
 * Response holding a list of Resource objects; the list is null until set, and toString prints it
 * followed by the base response's text.
 */
package com.weldaza.fma.model;

import java.util.List;

public class GetResourcesResponse extends BaseMindBodyResponse {
    private List<Resource> resources;

    public List<Resource> getResources() {
        return resources;
    }

    public void setResources(List<Resource> resources) {
        this.resources = resources;
    }

    @Override
    public String toString() {
        return "GetResourcesResponse [resources=" + resources + ", " + super.toString() + "]";
    }
}
