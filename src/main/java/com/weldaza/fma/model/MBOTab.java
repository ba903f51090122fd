package com.weldaza.fma.model;

import java.io.Serializable;

/**
 * A schedule tab of the studio. A tab with none of the three booking kinds is a web page whose
 * content (an address) is in data. Program ids are a comma separated list.
 */
public class MBOTab implements Serializable {
    /**
     * Keep this value fixed when fields are added, or tabs stored earlier fail to read back.
     */
    private static final long serialVersionUID = 66024888381472L;

    private int tabID;
    private String name;
    /**
     * A comma separated list of ids, e.g. "12,15,40"; split it before comparing single ids.
     */
    private String programIDs;
    private boolean isAppointment;
    private boolean isEnrollment;
    private boolean isReservation;
    private String data;

    public MBOTab() {
    }

    /**
     * A copy of the given tab, so the copy can be renamed or retyped without changing it.
     */
    public MBOTab(MBOTab tab) {
        this.tabID = tab.getTabID();
        this.name = tab.getName();
        this.programIDs = tab.getProgramIDs();
        this.isAppointment = tab.getIsAppointment();
        this.isEnrollment = tab.getIsEnrollment();
        this.isReservation = tab.getIsReservation();
        this.data = tab.getData();
    }

    public int getTabID() {
        return tabID;
    }

    public void setTabID(int tabID) {
        this.tabID = tabID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getProgramIDs() {
        return programIDs;
    }

    public void setProgramIDs(String programIDs) {
        this.programIDs = programIDs;
    }

    public boolean getIsAppointment() {
        return isAppointment;
    }

    public void setIsAppointment(boolean isAppointment) {
        this.isAppointment = isAppointment;
    }

    public boolean getIsEnrollment() {
        return isEnrollment;
    }

    public void setIsEnrollment(boolean isEnrollment) {
        this.isEnrollment = isEnrollment;
    }

    public boolean getIsReservation() {
        return isReservation;
    }

    public void setIsReservation(boolean isReservation) {
        this.isReservation = isReservation;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
