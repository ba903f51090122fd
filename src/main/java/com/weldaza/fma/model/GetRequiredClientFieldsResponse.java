/*
 * Response holding the required client field names as plain strings; the list is null until set,
 * and toString prints it, then the base response's text.
 */
package com.weldaza.fma.model;

import java.util.List;

public class GetRequiredClientFieldsResponse extends BaseMindBodyResponse {
    private List<String> requiredClientFields;

    public List<String> getRequiredClientFields() {
        return requiredClientFields;
    }

    public void setRequiredClientFields(List<String> requiredClientFields) {
        this.requiredClientFields = requiredClientFields;
    }

    @Override
    public String toString() {
        return "GetRequiredClientFieldsResponse [requiredClientFields=" + requiredClientFields + ", " + super.toString() + "]";
    }
}
