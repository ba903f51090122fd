/*
 * Response holding the MBOPromo entries found for a promo code; the accessors are spelled
 * getMBOPromos and setMBOPromos, and toString prints the list, then the base text.
 */
package com.weldaza.fma.model;

import java.util.List;

public class GetPromoForClientWithPromoCodeResponse extends BaseMindBodyResponse {
    private List<MBOPromo> mboPromos;

    public List<MBOPromo> getMBOPromos() {
        return mboPromos;
    }

    public void setMBOPromos(List<MBOPromo> mboPromos) {
        this.mboPromos = mboPromos;
    }

    @Override
    public String toString() {
        return "GetPromoForClientWithPromoCodeResponse [mboPromos=" + mboPromos + ", " + super.toString() + "]";
    }
}
