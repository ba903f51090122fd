/*
 * Response holding the MBOTab list returned for client mode; toString prints the list followed by
 * the base response's text.
 */
package com.weldaza.fma.model;

import java.util.List;

public class GetClientModeTabResponse extends BaseMindBodyResponse {
    private List<MBOTab> mboTabs;

    public List<MBOTab> getMboTabs() {
        return mboTabs;
    }

    public void setMboTabs(List<MBOTab> mboTabs) {
        this.mboTabs = mboTabs;
    }

    @Override
    public String toString() {
        return "GetClientModeTabResponse [mboTabs=" + mboTabs + ", " + super.toString() + "]";
    }
}
