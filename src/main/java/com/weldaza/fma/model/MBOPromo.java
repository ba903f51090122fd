/*
 * A serializable bean for one promotion code, with the ids it may be limited to and its discount
 * as an amount, a percentage or both. Every field is boxed and null until set.
 */
package com.weldaza.fma.model;

import java.io.Serializable;

/**
 * A promotion code of the studio. Null ids mean the promo is not limited by that id; see
 * Service.applyPromo.
 */
public class MBOPromo implements Serializable {
    /**
     * Kept fixed so that stored promos keep loading.
     */
    private static final long serialVersionUID = 302222131189652L;

    private String promotionCode;
    /**
     * The ids are Long. Long.equals given an Integer is false even for the same number, so compare
     * against longValue() or other Long values.
     */
    private Long categoryID;
    private Long productID;
    private Long programID;
    private Long supplierID;
    /**
     * Both discount fields may be null or set together. This class does not decide which one
     * applies.
     */
    private Double discAmt;
    private Double discPerc;

    public String getPromotionCode() {
        return promotionCode;
    }

    public void setPromotionCode(String promotionCode) {
        this.promotionCode = promotionCode;
    }

    public Long getCategoryID() {
        return categoryID;
    }

    public void setCategoryID(Long categoryID) {
        this.categoryID = categoryID;
    }

    public Long getProductID() {
        return productID;
    }

    public void setProductID(Long productID) {
        this.productID = productID;
    }

    public Long getProgramID() {
        return programID;
    }

    public void setProgramID(Long programID) {
        this.programID = programID;
    }

    public Long getSupplierID() {
        return supplierID;
    }

    public void setSupplierID(Long supplierID) {
        this.supplierID = supplierID;
    }

    public Double getDiscAmt() {
        return discAmt;
    }

    public void setDiscAmt(Double discAmt) {
        this.discAmt = discAmt;
    }

    public Double getDiscPerc() {
        return discPerc;
    }

    public void setDiscPerc(Double discPerc) {
        this.discPerc = discPerc;
    }
}
