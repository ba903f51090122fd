package com.weldaza.fma.model.views;

/**
 * Describes one create account field: its label and hint resources, the parameter name it is
 * sent under, and the value entered so far.
 */
public class CreateAccountFieldInfo {

    /**
     * Label and hint are resource ids, not text; both are 0 until set.
     */
    private int label;
    private int hint;
    private String parameterName;
    /**
     * Null until a value is entered; the validators tell null apart from empty text.
     */
    private String value;

    public int getLabel() {
        return label;
    }

    public void setLabel(int label) {
        this.label = label;
    }

    public int getHint() {
        return hint;
    }

    public void setHint(int hint) {
        this.hint = hint;
    }

    public String getParameterName() {
        return parameterName;
    }

    public void setParameterName(String parameterName) {
        this.parameterName = parameterName;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
