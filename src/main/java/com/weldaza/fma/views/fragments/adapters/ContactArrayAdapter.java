/*
 * Renders a list of ContactInfo rows, choosing one of three row layouts from the item's type
 * ordinal and reusing recycled rows through a holder stored in the view tag. getView inflates a
 * layout and builds the holder only when no recycled view is passed in, then always calls bindView
 * to fill it. getViewTypeCount and getItemViewType report enum ordinals, so a recycled view always
 * has the layout of its type. Button, email and phone rows get a color and icon by matching the
 * info string against network-name substrings; logo rows show their button only when a listener
 * exists.
 */
package com.weldaza.fma.views.fragments.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.IconButton;
import android.widget.TextView;

import com.weldaza.fma.R;
import com.weldaza.fma.model.views.ContactInfo;
import com.weldaza.fma.util.FMAButtonHelper;
import com.joanzapata.android.iconify.Iconify;

import java.util.List;

public class ContactArrayAdapter extends ArrayAdapter<ContactInfo> {
    /**
     * The patterns are tried in the order of the if-chain in bindView, and the first substring hit
     * wins, so an info string containing both "facebook" and "twitter" gets the Facebook styling;
     * String.contains is case-sensitive.
     */
    private final String PINTEREST_PATTERN = "pinterest";
    private final String FACEBOOK_PATTERN = "facebook";
    private final String TWITTER_PATTERN = "twitter";
    private final String YELP_PATTERN = "yelp";
    private final String FORSQUARE_PATTERN = "foursquare";
    private final String GOOGLEPLUS_PATTERN = "plus.google";
    private final String TUMBLR_PATTERN = "tumblr";
    private final String VIMEO_PATTERN = "vimeo";
    private final String YOUTUBE_PATTERN = "youtube";
    private final String INSTAGRAM_PATTERN = "instagram";
    private final String LINKEDIN_PATTERN = "linkedin";
    private final String WEIBO_PATTERN = "weibo";
    private final String VINE_PATTERN = "vine";
    /**
     * Kept for ContextCompat.getColor in bindView, while getView reads getContext(); both come
     * from the same constructor argument.
     */
    private Context context;

    public ContactArrayAdapter(Context context, List<ContactInfo> objects) {
        // The resource id is 0 because getView is overridden and chooses its own layouts.
        super(context, 0, objects);
        this.context = context;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        Context ctx = getContext();

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            int type = getItemViewType(position);
            int layout;

            // This grouping must match the branches in bindView, since each branch uses only the
            // holder fields its layout provides.
            if (type == ContactInfo.ContactInfoType.ContactButton.ordinal() || type == ContactInfo.ContactInfoType.ContactEmail.ordinal() || type == ContactInfo.ContactInfoType.ContactPhone.ordinal()) {
                layout = R.layout.contact_extra_row;
            } else if (type == ContactInfo.ContactInfoType.ContactLogo.ordinal()) {
                layout = R.layout.contact_logo_row;
            } else {
                layout = R.layout.contact_row;
            }
            // A null root means the inflated row's own layout_ attributes are not applied as
            // layout params.
            convertView = inflater.inflate(layout, null);
            // The holder is built once per inflated view; recycled views keep their tag and skip
            // the findViewById lookups.
            createHolder(convertView);
        }
        bindView(position, convertView, parent);

        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        // One view type per enum constant, so every ordinal from getItemViewType lies between 0
        // and count minus 1, as the list requires.
        return ContactInfo.ContactInfoType.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).getType().ordinal();
    }

    /**
     * Holder fields stay null when the inflated layout lacks that id, so bindView touches only the
     * fields its branch needs and checks title for null.
     */
    public void createHolder(final View convertView) {
        ContactHolder holder = new ContactHolder();
        holder.button = (IconButton) convertView.findViewById(R.id.button);
        holder.info = (TextView) convertView.findViewById(R.id.contact_info);
        holder.title = (TextView) convertView.findViewById(R.id.contact_title);

        convertView.setTag(holder);
    }

    public void bindView(int position, View convertView, ViewGroup parent) {
        final ContactInfo item = getItem(position);
        int type = getItemViewType(position);
        ContactHolder holder = (ContactHolder) convertView.getTag();
        if (type == ContactInfo.ContactInfoType.ContactButton.ordinal() || type == ContactInfo.ContactInfoType.ContactEmail.ordinal() || type == ContactInfo.ContactInfoType.ContactPhone.ordinal()) {
            // Unmatched info strings keep the contactAction color and no icon, so the button shows
            // the plain title.
            int buttonColorResource = R.color.contactAction;
            // getInfo() must not be null here, because contains is called on it.
            String infoString = item.getInfo();
            String iconString = null;
            if (infoString.contains(FACEBOOK_PATTERN)) {
                buttonColorResource = R.color.facebook;
                iconString = Iconify.IconValue.fa_facebook_square.formattedName();
            } else if (infoString.contains(PINTEREST_PATTERN)) {
                buttonColorResource = R.color.pinterest;
                iconString = Iconify.IconValue.fa_pinterest_square.formattedName();
            } else if (infoString.contains(TWITTER_PATTERN)) {
                buttonColorResource = R.color.twitter;
                iconString = Iconify.IconValue.fa_twitter_square.formattedName();
            } else if (infoString.contains(YELP_PATTERN)) {
                buttonColorResource = R.color.yelp;
                iconString = Iconify.IconValue.fa_yelp.formattedName();
            } else if (infoString.contains(FORSQUARE_PATTERN)) {
                buttonColorResource = R.color.forsquare;
                iconString = Iconify.IconValue.fa_foursquare.formattedName();
            } else if (infoString.contains(GOOGLEPLUS_PATTERN)) {
                buttonColorResource = R.color.googlePlus;
                iconString = Iconify.IconValue.fa_google_plus_square.formattedName();
            } else if (infoString.contains(TUMBLR_PATTERN)) {
                buttonColorResource = R.color.tumblr;
                iconString = Iconify.IconValue.fa_tumblr_square.formattedName();
            } else if (infoString.contains(VIMEO_PATTERN)) {
                buttonColorResource = R.color.vimeo;
                iconString = Iconify.IconValue.fa_vimeo_square.formattedName();
            } else if (infoString.contains(YOUTUBE_PATTERN)) {
                buttonColorResource = R.color.youtube;
                iconString = Iconify.IconValue.fa_youtube_square.formattedName();
            } else if (infoString.contains(INSTAGRAM_PATTERN)) {
                buttonColorResource = R.color.instagram;
                iconString = Iconify.IconValue.fa_instagram.formattedName();
            } else if (infoString.contains(LINKEDIN_PATTERN)) {
                buttonColorResource = R.color.linkedin;
                iconString = Iconify.IconValue.fa_linkedin_square.formattedName();
            } else if (infoString.contains(WEIBO_PATTERN)) {
                buttonColorResource = R.color.weibo;
                iconString = Iconify.IconValue.fa_weibo.formattedName();
            } else if (infoString.contains(VINE_PATTERN)) {
                buttonColorResource = R.color.vine;
                iconString = Iconify.IconValue.fa_vine.formattedName();
            }

            if (iconString != null) {
                // The icon's formatted name, a space, then the title; for a Twitter link titled
                // "Follow" the button gets the Twitter-square token followed by " Follow".
                holder.button.setText(String.format("%1$s %2$s", iconString, item.getTitle()));
            } else {
                holder.button.setText(item.getTitle());
            }

            // The color is set on every bind so a recycled button never keeps the previous row's
            // tint.
            FMAButtonHelper.setButtonBackgroundColor(holder.button, ContextCompat.getColor(this.context, buttonColorResource));

            // When there is no listener, the click listener of whatever row last used a recycled
            // button is cleared.
            if (item.getActionListener() != null) {
                holder.button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The listener is read from the item again at click time and receives both
                        // the clicked view and the item.
                        item.getActionListener().onContactItemActionClick(v, item);
                    }
                });
            } else {
                holder.button.setOnClickListener(null);
            }


        } else if (type == ContactInfo.ContactInfoType.ContactLogo.ordinal()) {
            holder.info.setText(item.getInfo());
            if (item.getActionListener() != null) {
                // Visibility is set in both branches because a recycled logo row may have been
                // hidden or shown by an earlier item.
                holder.button.setVisibility(View.VISIBLE);
                holder.button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        item.getActionListener().onContactItemActionClick(v, item);
                    }
                });
            } else {
                holder.button.setVisibility(View.GONE);
            }
        } else {
            holder.info.setText(item.getInfo());
            // The title view may be absent from the inflated layout, in which case only the info
            // text is set.
            if (holder.title != null) {
                holder.title.setText(item.getTitle());
            }
        }
    }

    /**
     * Caches the row's child views so binding does not search the view tree each time.
     */
    private class ContactHolder {
        IconButton button;
        TextView title;
        TextView info;
    }
}
