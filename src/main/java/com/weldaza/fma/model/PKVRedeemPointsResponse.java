/*
 * Response to a point redemption that adds nothing to the base response fields.
 */
package com.weldaza.fma.model;

public class PKVRedeemPointsResponse extends PKVBaseResponse {
    @Override
    public String toString() {
        return "PKVRedeemPointsResponse [" + super.toString() + "]";
    }
}
