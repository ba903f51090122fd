package com.weldaza.fma.views.fragments;

import com.galrelor.data.services.MBAuth;
import com.galrelor.domain.User;

/**
 * Base of the Perkville screens. The Perkville account is the signed-in user's: its e-mail is the
 * user name, and the names are the user's own. Each is null when no user is signed in.
 */
public abstract class PerkvilleFragment extends FMAFragment {

    /**
     * Reads the signed-in user on every call, so a sign-out between calls makes the later getters
     * return null.
     */
    protected String getEmail() {
        User user = MBAuth.getUser();
        return user != null ? user.getUsername() : null;
    }

    protected String getFirstName() {
        User user = MBAuth.getUser();
        return user != null ? user.getFirstname() : null;
    }

    protected String getLastName() {
        User user = MBAuth.getUser();
        return user != null ? user.getLastname() : null;
    }
}
