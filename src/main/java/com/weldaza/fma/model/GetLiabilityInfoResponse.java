/*
 * Response wrapping one LiabilityInfo object; the field is null until set, and toString prints it
 * followed by the base response's text.
 */
package com.weldaza.fma.model;

public class GetLiabilityInfoResponse extends BaseMindBodyResponse {
    private LiabilityInfo liabilityInfo;

    public LiabilityInfo getLiabilityInfo() {
        return liabilityInfo;
    }

    public void setLiabilityInfo(LiabilityInfo liabilityInfo) {
        this.liabilityInfo = liabilityInfo;
    }

    @Override
    public String toString() {
        return "GetLiabilityInfoResponse [liabilityInfo=" + liabilityInfo + ", " + super.toString() + "]";
    }
}
