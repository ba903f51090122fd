/*
 * Response body whose vouchers arrive under the field expanded, on top of the base response
 * fields. toString prints the list before the base fields.
 */
package com.weldaza.fma.model;

import java.util.List;

public class PKVGetVouchersResponse extends PKVBaseResponse {
    private List<PKVVoucher> expanded;

    public List<PKVVoucher> getExpanded() {
        return expanded;
    }

    public void setExpanded(List<PKVVoucher> expanded) {
        this.expanded = expanded;
    }

    @Override
    public String toString() {
        return "PKVGetVouchersResponse [expanded=" + expanded + ", " + super.toString() + "]";
    }
}
