package com.galrelor.domain;

/**
 * Payment state of a class at another region's studio for the user; its Status replaces the class's
 * booking status.
 */
public class ClassPaymentStatus {
    /**
     * Named as its JSON key; null when the reply carries no status, and then the class keeps its
     * own.
     */
    public Status Status;
}
