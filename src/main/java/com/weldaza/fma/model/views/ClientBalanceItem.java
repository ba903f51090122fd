package com.weldaza.fma.model.views;

import com.weldaza.fma.model.Visit;

import java.util.List;

/**
 * The balance row of the My Account screen: the client's account balance and unpaid visits.
 */
public class ClientBalanceItem {

    private double balance;
    /**
     * Kept as given and may be null until set.
     */
    private List<Visit> unpaidClasses;

    public double getBalance() {
        return balance;
    }

    public void setBalance(double balance) {
        this.balance = balance;
    }

    public List<Visit> getUnpaidClasses() {
        return unpaidClasses;
    }

    public void setUnpaidClasses(List<Visit> unpaidClasses) {
        this.unpaidClasses = unpaidClasses;
    }
}
