/*
 * A serializable bean for one Perkville member: whether the member is active, a whole-number
 * points balance, and the member's name and email. The flag and balance are primitive, reading
 * false and 0 until set, while the strings read null.
 */
package com.weldaza.fma.model;

import java.io.Serializable;

/**
 * A Perkville member with the points balance at the gym business.
 */
public class PKVEntity implements Serializable {
    private static final long serialVersionUID = 36407476911552L;

    private boolean active;
    /**
     * Primitive int, so the balance is never null and a balance of 0 looks the same as unset.
     */
    private int balance;
    private String firstName;
    private String lastName;
    private String email;

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public int getBalance() {
        return balance;
    }

    public void setBalance(int balance) {
        this.balance = balance;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
