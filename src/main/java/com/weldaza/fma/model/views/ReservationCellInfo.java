package com.weldaza.fma.model.views;

/**
 * One row of a reservation or appointment detail list: a title, the chosen value, and whether
 * the row shows an arrow because tapping it opens a picker.
 */
public class ReservationCellInfo {

    private String title;
    private String text;
    /**
     * False unless set, so a row shows no arrow by default.
     */
    private boolean showArrow;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean isShowArrow() {
        return showArrow;
    }

    public void setShowArrow(boolean showArrow) {
        this.showArrow = showArrow;
    }
}
