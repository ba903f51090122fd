package com.weldaza.fma.model;

import android.view.View;

import com.galrelor.domain.User;

/**
 * The client row of the My Account screen: the studio client, the signed-in user, and the
 * actions the row offers. A null listener means the row does not offer that action.
 */
public class ClientAccountItem {

    /**
     * The studio's Client record for this row, paired with the signed-in user in mboUser.
     */
    private Client mboClient;
    private User mboUser;
    /**
     * Written by setMemberCreditCardOnClickListener and read by getMemberShipCardOnClickListener;
     * both names refer to this one field.
     */
    private View.OnClickListener memberCreditCardOnClickListener;
    private View.OnClickListener syncFacebookOnClickListener;
    private View.OnClickListener clientEditOnClickListener;

    public Client getMboClient() {
        return mboClient;
    }

    public void setMboClient(Client mboClient) {
        this.mboClient = mboClient;
    }

    public User getMboUser() {
        return mboUser;
    }

    public void setMboUser(User mboUser) {
        this.mboUser = mboUser;
    }

    /**
     * The action that opens the stored credit card (membership card) screen.
     */
    public View.OnClickListener getMemberShipCardOnClickListener() {
        // Returns exactly what the credit card setter stored, null included, so a null here means
        // the row hides that action.
        return memberCreditCardOnClickListener;
    }

    public void setMemberCreditCardOnClickListener(View.OnClickListener memberCreditCardOnClickListener) {
        this.memberCreditCardOnClickListener = memberCreditCardOnClickListener;
    }

    public View.OnClickListener getSyncFacebookOnClickListener() {
        return syncFacebookOnClickListener;
    }

    public void setSyncFacebookOnClickListener(View.OnClickListener syncFacebookOnClickListener) {
        this.syncFacebookOnClickListener = syncFacebookOnClickListener;
    }

    public View.OnClickListener getClientEditOnClickListener() {
        return clientEditOnClickListener;
    }

    public void setClientEditOnClickListener(View.OnClickListener clientEditOnClickListener) {
        this.clientEditOnClickListener = clientEditOnClickListener;
    }
}
