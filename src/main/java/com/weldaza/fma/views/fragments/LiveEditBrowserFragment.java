package com.weldaza.fma.views.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.weldaza.fma.model.GymLiveEdit;

/**
 * The studio's live edit page for signing up to a class, in the in-app browser. The page gets the
 * class, its schedule and the client as query parameters, named as the engage API names them.
 */
public class LiveEditBrowserFragment extends BrowserFragment {

    public static Fragment getFragment(GymLiveEdit liveEdit, int classId, int classScheduleId, String clientId) {
        // The live edit URL must be set.
        String link = liveEdit.getUrl();
        // A link without a scheme gets http, so a bare host and path still opens as a web page.
        if (!link.startsWith("http://") && !link.startsWith("https://")) {
            link = "http://" + link;
        }
        // The parameters are added after any query the link already has, and their values are
        // encoded.
        Uri.Builder uri = Uri.parse(link).buildUpon()
                .appendQueryParameter("class_id", String.valueOf(classId))
                .appendQueryParameter("class_schedule_id", String.valueOf(classScheduleId));
        // A signed-in user without a client record at the studio has no client id.
        if (clientId != null) {
            uri.appendQueryParameter("clientidmbo", clientId);
        }

        LiveEditBrowserFragment fragment = new LiveEditBrowserFragment();
        Bundle args = new Bundle();
        args.putString(ARGUMENT_URL, uri.build().toString());
        fragment.setArguments(args);
        return fragment;
    }
}
