package com.weldaza.fma.views.fragments.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.weldaza.fma.R;
import com.galrelor.domain.User;

import java.util.List;

/**
 * Action bar navigation spinner: closed, it shows the title (the studio) and the signed-in user's
 * name; opened, it lists the actions, each item being the string resource of its label.
 */
public class ActionBarItemsAdapter extends ArrayAdapter<Integer> {

    private final LayoutInflater inflater;
    private final User user;
    private final String title;

    /**
     * @param user  the signed-in user, or null
     * @param items string resources of the actions' labels
     */
    public ActionBarItemsAdapter(Context context, User user, String title, List<Integer> items) {
        // The resource passed to super is not used for the closed view, since getView inflates its
        // own.
        super(context, R.layout.actionbar_items_title, items);
        this.inflater = LayoutInflater.from(context);
        this.user = user;
        this.title = title;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Every position shows the same closed view: the title and the user's name, whatever the
        // selected item.
        View view = convertView != null ? convertView : inflater.inflate(R.layout.actionbar_items_title, parent, false);
        ((TextView) view.findViewById(R.id.actionbar_items_title)).setText(title);
        TextView subtitle = (TextView) view.findViewById(R.id.actionbar_items_subtitle);
        String userName = user != null ? user.getFullName() : null;
        // A name that is null or only whitespace hides the subtitle.
        if (userName != null && userName.trim().length() > 0) {
            subtitle.setText(userName);
            subtitle.setVisibility(View.VISIBLE);
        } else {
            subtitle.setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // simple_spinner_dropdown_item has a TextView as its root, which the cast below relies on.
        View view = convertView != null ? convertView
                : inflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
        ((TextView) view).setText(getItem(position));
        return view;
    }
}
