/*
 * Response holding a list of Program objects; toString prints the list, then the base response's
 * own text, inside brackets.
 */
package com.weldaza.fma.model;

import java.util.List;

public class GetProgramsResponse extends BaseMindBodyResponse {
    private List<Program> programs;

    public List<Program> getPrograms() {
        return programs;
    }

    public void setPrograms(List<Program> programs) {
        this.programs = programs;
    }

    @Override
    public String toString() {
        return "GetProgramsResponse [programs=" + programs + ", " + super.toString() + "]";
    }
}
