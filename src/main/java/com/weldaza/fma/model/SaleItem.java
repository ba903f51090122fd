/*
 * Serializable record of one purchased item: its sale time, description, quantity, price and
 * amount paid. Every field is boxed or an object, so each one may be null until it is set.
 */
package com.weldaza.fma.model;

import java.io.Serializable;
import java.util.Date;

/**
 * One purchased item of the client.
 */
public class SaleItem implements Serializable {
    private static final long serialVersionUID = 340996952687117L;

    private Long id;
    private Date saleDateTime;
    private String description;
    /**
     * Boxed Integer. Unboxing it in arithmetic throws a NullPointerException when no quantity was
     * set.
     */
    private Integer quantity;
    /**
     * Price and amount paid are stored separately. Nothing here derives either one from the other
     * or from the quantity.
     */
    private Double price;
    private Double amountPaid;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Date getSaleDateTime() {
        return saleDateTime;
    }

    public void setSaleDateTime(Date saleDateTime) {
        this.saleDateTime = saleDateTime;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Integer getQuantity() {
        return quantity;
    }

    public void setQuantity(Integer quantity) {
        this.quantity = quantity;
    }

    public Double getPrice() {
        return price;
    }

    public void setPrice(Double price) {
        this.price = price;
    }

    public Double getAmountPaid() {
        return amountPaid;
    }

    public void setAmountPaid(Double amountPaid) {
        this.amountPaid = amountPaid;
    }
}
