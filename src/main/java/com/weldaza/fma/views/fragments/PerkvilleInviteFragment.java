/*
 * Builds the refer-a-friend screen: an invite message naming the studio, a list of the perks
 * passed in the arguments that pass the "EARN" type filter, and a button that shares an invitation
 * text. The studio name is resolved once in onCreateView and captured by the click listener, so
 * the message and the shared text always use the same name. On a click, the user's first name, the
 * studio name and the gym website are formatted into a string resource and handed to
 * ShareIntentHelper together with the credentials manager.
 */
package com.weldaza.fma.views.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.weldaza.fma.R;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.model.Contact;
import com.weldaza.fma.model.Perk;
import com.weldaza.fma.model.filters.PerkFilters;
import com.weldaza.fma.util.FMAButtonHelper;
import com.weldaza.fma.util.ShareIntentHelper;
import com.weldaza.fma.views.fragments.adapters.PerksArrayAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Refer friends: the ways to earn points (the perks passed by the rewards overview) and a button
 * that shares an invitation to the studio.
 */
public class PerkvilleInviteFragment extends PerkvilleFragment {

    /**
     * Argument key for the perks; the stored value is cast to an ArrayList of Perk, so callers
     * must put exactly that serializable list under it.
     */
    public static final String ARGS_PERKS = "PerkvilleInviteFragment.ARGS_PERKS";

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_perkville_invite, container, false);

        final String studioName = getStudioName();
        TextView message = (TextView) v.findViewById(R.id.pkv_invite_message);
        message.setText(getString(R.string.pkv_invite_message, studioName));

        // The perks arrive filtered by the overview; only the earning ones are listed here.
        List<Perk> earnablePerks = new ArrayList<>();
        Bundle args = getArguments();
        // Without arguments or without a list under the key, earnablePerks stays empty and the
        // list shows its empty view instead of failing.
        if (args != null && args.getSerializable(ARGS_PERKS) != null) {
            @SuppressWarnings("unchecked")
            ArrayList<Perk> perks = (ArrayList<Perk>) args.getSerializable(ARGS_PERKS);
            for (Perk perk : perks) {
                // A perk is kept only when the filter returns true for the "EARN" type; all others
                // are dropped from this screen.
                if (PerkFilters.filterByType(perk, "EARN")) {
                    earnablePerks.add(perk);
                }
            }
        }
        ListView list = (ListView) v.findViewById(android.R.id.list);
        // The ListView shows this view in place of the rows whenever the adapter has no items.
        list.setEmptyView(v.findViewById(android.R.id.empty));
        list.setAdapter(new PerksArrayAdapter(getActivity(), earnablePerks));

        Button invite = (Button) v.findViewById(R.id.pkv_invite);
        FMAButtonHelper.setButtonBackgroundColor(invite, ContextCompat.getColor(getActivity(), R.color.successAction));
        invite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareInvitation(studioName);
            }
        });
        return v;
    }

    private void shareInvitation(String studioName) {
        CredentialsManager credentialsManager = getFMAApplication().getCredentialsManager();
        Contact contact = getFMAApplication().getGymContact();
        // A missing contact or website becomes an empty string, so nothing null reaches the
        // formatted text.
        String website = contact != null && contact.getWebsite() != null ? contact.getWebsite() : "";
        String firstName = getFirstName() != null ? getFirstName() : "";
        // trim removes whitespace left at either end of the formatted text, for instance when a
        // blank value sits at its start or end.
        String text = getString(R.string.pkv_invite_share_text, firstName, studioName, website).trim();
        startActivity(ShareIntentHelper.createShareIntent(getActivity(), credentialsManager, text));
    }

    private String getStudioName() {
        Contact contact = getFMAApplication().getGymContact();
        // Falls back to the app name when there is no gym contact or it has no title, so the
        // message always names something.
        return contact != null && contact.getTitle() != null ? contact.getTitle() : getString(R.string.app_name);
    }
}
