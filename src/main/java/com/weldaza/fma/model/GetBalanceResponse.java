/*
 * Response wrapping one PKVEntity as its result, on top of PKVBaseResponse; toString shows the
 * entity, then the base text.
 */
package com.weldaza.fma.model;

public class GetBalanceResponse extends PKVBaseResponse {
    private PKVEntity entity;

    public PKVEntity getEntity() {
        return entity;
    }

    public void setEntity(PKVEntity entity) {
        this.entity = entity;
    }

    @Override
    public String toString() {
        return "GetBalanceResponse [entity=" + entity + ", " + super.toString() + "]";
    }
}
