package com.weldaza.fma.model;

import java.io.Serializable;

/**
 * Live edit settings: the label of the class sign-up button and the page it opens.
 */
public class GymLiveEdit implements Serializable {
    /**
     * Keep this value fixed when fields are added, or copies stored earlier fail to read back.
     */
    private static final long serialVersionUID = 200641076518942L;

    private String buttonName;
    private String url;

    public String getButtonName() {
        return buttonName;
    }

    public void setButtonName(String buttonName) {
        this.buttonName = buttonName;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
