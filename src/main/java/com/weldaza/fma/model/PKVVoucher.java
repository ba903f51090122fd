/*
 * Plain holder of one voucher's fields, filled through setters. isUnused compares the status text
 * against STATUS_UNUSED so callers can tell a voucher that can still be used from the rest.
 */
package com.weldaza.fma.model;

import java.util.Date;

/**
 * A Perkville voucher obtained by redeeming a perk.
 */
public class PKVVoucher {
    /**
     * Status text of a voucher that has not been used. It is compared ignoring case, so "unused"
     * or "Unused" also match.
     */
    public static final String STATUS_UNUSED = "UNUSED";

    private String voucherCode;
    private String perkTitle;
    private String locationName;
    /**
     * May be null. The EXP_DATE_ASC order puts such vouchers after every dated one.
     */
    private Date expireDate;
    /**
     * Free-form status text. A null status makes isUnused return false rather than throw.
     */
    private String voucherStatus;
    private String finePrint;

    public String getVoucherCode() {
        return voucherCode;
    }

    public void setVoucherCode(String voucherCode) {
        this.voucherCode = voucherCode;
    }

    public String getPerkTitle() {
        return perkTitle;
    }

    public void setPerkTitle(String perkTitle) {
        this.perkTitle = perkTitle;
    }

    public String getLocationName() {
        return locationName;
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }

    public Date getExpireDate() {
        return expireDate;
    }

    public void setExpireDate(Date expireDate) {
        this.expireDate = expireDate;
    }

    public String getVoucherStatus() {
        return voucherStatus;
    }

    public void setVoucherStatus(String voucherStatus) {
        this.voucherStatus = voucherStatus;
    }

    public String getFinePrint() {
        return finePrint;
    }

    public void setFinePrint(String finePrint) {
        this.finePrint = finePrint;
    }

    /**
     * Only a voucher whose status is UNUSED (any case) can still be used.
     */
    public boolean isUnused() {
        // Calling equalsIgnoreCase on the constant rather than on the field means a null status
        // gives false instead of a NullPointerException.
        return STATUS_UNUSED.equalsIgnoreCase(voucherStatus);
    }
}
