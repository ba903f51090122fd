package com.weldaza.fma.model.views;

import android.view.View;

import com.galrelor.domain.User;

/**
 * Drawer entry describing the signed-in client; its type is fixed to user regardless of setType.
 */
public class MenuDrawerItemClient extends MenuDrawerItem {

	/**
	 * MINDBODY Associated client (or affiliated client).
	 */
	private User mboClient;
	
	/**
	 * A click listener which you provide in order to respond
	 * to a membership info click event.
	 */
	private View.OnClickListener membershipCardOnClickListener;

	private boolean hideUserPhoto;

	public User getMboClient() {
		return mboClient;
	}

	public void setMboClient(User mboClient) {
		this.mboClient = mboClient;
	}

	/**
	 * Overrides the stored type so this entry is always treated as the user row.
	 */
	@Override
	public MenuDrawerItemType getType() {
		return MenuDrawerItemType.user;
	}

	public View.OnClickListener getMembershipCardOnClickListener() {
		return membershipCardOnClickListener;
	}

	public void setMembershipCardOnClickListener(
			View.OnClickListener membershipCardOnClickListener) {
		this.membershipCardOnClickListener = membershipCardOnClickListener;
	}

	/**
	 * Defaults to false, so the photo is shown unless a caller sets this.
	 */
	public boolean hideUserPhoto() {
		return hideUserPhoto;
	}

	public void setHideUserPhoto(boolean hideUserPhoto) {
		this.hideUserPhoto = hideUserPhoto;
	}
}
