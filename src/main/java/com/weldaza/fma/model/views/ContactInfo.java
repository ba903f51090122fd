package com.weldaza.fma.model.views;

import android.view.View;

/**
 * One row of the contact screen: a title, its text and the action run when the row's button is
 * tapped. The row's layout follows its type.
 */
public class ContactInfo {

    /**
     * Kinds of contact row; the adapter uses the ordinal as the row's view type.
     */
    public enum ContactInfoType {
        /**
         * Adding, removing or reordering constants changes the ordinals the adapter uses as view
         * types.
         */
        ContactLogo,
        ContactHours,
        ContactNormal,
        ContactPhone,
        ContactEmail,
        ContactButton
    }

    /**
     * Called when the action view of a contact row is tapped.
     */
    public interface ContactItemActionClickListener {
        /**
         * Receives both the tapped view and the row, so one listener can serve several rows.
         */
        void onContactItemActionClick(View v, ContactInfo item);
    }

    private ContactInfoType type;
    private String title;
    private String info;
    /**
     * Null unless set; nothing here supplies a default action.
     */
    private ContactItemActionClickListener actionListener;

    public ContactInfoType getType() {
        return type;
    }

    public void setType(ContactInfoType type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public ContactItemActionClickListener getActionListener() {
        return actionListener;
    }

    public void setActionListener(ContactItemActionClickListener actionListener) {
        this.actionListener = actionListener;
    }
}
