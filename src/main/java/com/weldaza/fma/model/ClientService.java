/*
 * Holds one pricing option owned by the client: its name, three dates and two usage counts, each
 * set field by field. Lists of these are sorted by payment date through the comparator in
 * GetClientServicesResponse, which puts services with no payment date first.
 */
package com.weldaza.fma.model;

import java.util.Date;

/**
 * A pricing option (service) the client owns.
 */
public class ClientService {
    private String name;
    private Date paymentDate;
    private Date activeDate;
    private Date expirationDate;
    /**
     * Boxed, so count and remaining can be null, which is distinct from zero.
     */
    private Integer count;
    private Integer remaining;
    /**
     * Primitive, so a new service starts as not current (false) until it is set.
     */
    private boolean current;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Date getPaymentDate() {
        return paymentDate;
    }

    public void setPaymentDate(Date paymentDate) {
        this.paymentDate = paymentDate;
    }

    public Date getActiveDate() {
        return activeDate;
    }

    public void setActiveDate(Date activeDate) {
        this.activeDate = activeDate;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(Date expirationDate) {
        this.expirationDate = expirationDate;
    }

    public Integer getCount() {
        return count;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    public Integer getRemaining() {
        return remaining;
    }

    public void setRemaining(Integer remaining) {
        this.remaining = remaining;
    }

    public boolean getCurrent() {
        return current;
    }

    public void setCurrent(boolean current) {
        this.current = current;
    }
}
