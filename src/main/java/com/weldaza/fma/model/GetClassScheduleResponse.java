/*
 * Response wrapping one ClassSchedule; the field stays null until set, and toString prints it
 * followed by the base response's own text.
 */
package com.weldaza.fma.model;

public class GetClassScheduleResponse extends BaseMindBodyResponse {
    private ClassSchedule classSchedule;

    public ClassSchedule getClassSchedule() {
        return classSchedule;
    }

    public void setClassSchedule(ClassSchedule classSchedule) {
        this.classSchedule = classSchedule;
    }

    @Override
    public String toString() {
        return "GetClassScheduleResponse [classSchedule=" + classSchedule + ", " + super.toString() + "]";
    }
}
