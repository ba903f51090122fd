/*
 * Drives an expandable navigation drawer backed by a list of MenuDrawerItem groups, each of which
 * may hold a submenu of children. Group rows are inflated by item type: user, logo, or header and
 * section. Child rows always use the menu row layout and share bindMenuItem with header and
 * section groups. The user row shows the signed-in client and loads a profile photo, asking the
 * user service for the photo URL once and caching it on the authenticated user. Each mutator calls
 * notifyDataSetChanged so the drawer redraws.
 */
package com.weldaza.fma.views.fragments.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.text.TextUtilsCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CircleImageView;
import android.widget.IconTextView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weldaza.fma.R;
import com.weldaza.fma.model.views.MenuDrawerItem;
import com.weldaza.fma.model.views.MenuDrawerItemClient;
import com.weldaza.fma.util.StringUtil;
import com.weldaza.fma.views.widgets.StateDrawable;
import com.joanzapata.android.iconify.Iconify;
import com.galrelor.data.services.MBAuth;
import com.galrelor.data.services.http.services.MbDataService;
import com.galrelor.domain.ProfileImageResponse;
import com.galrelor.domain.User;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;

public class MenuDrawerExpandableArrayAdapter extends BaseExpandableListAdapter {
    private Context context;
    /**
     * The caller's list is stored, not copied, so changes through either reference are shared.
     */
    private ArrayList<MenuDrawerItem> items;

    public MenuDrawerExpandableArrayAdapter(Context ctx, ArrayList<MenuDrawerItem> menuItems) {
        this.items = menuItems;
        this.context = ctx;
    }

    /**
     * When the list is null the item is dropped, but the view is still notified.
     */
    public void addItem(MenuDrawerItem item) {
        if (items != null) {
            items.add(item);
        }
        notifyDataSetChanged();
    }

    /**
     * The parameter shadows the field; this.items is the adapter's own list.
     */
    public void addAllItems(Collection<MenuDrawerItem> items) {
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    public void clearAll() {
        items.clear();
        notifyDataSetChanged();
    }


    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // A group without a submenu yields null here, matching getChildrenCount's 0, so the list
        // never asks for such a child.
        return items.get(groupPosition).getSubmenu() == null ? null : items.get(groupPosition).getSubmenu().get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return ((MenuDrawerItem) getChild(groupPosition, childPosition)).getMenuID();
    }

    @Override
    public int getGroupType(int groupPosition) {
        // The type ordinal chooses both the inflated layout and the recycling bucket, and both
        // type counts equal the enum size, so every ordinal is in range.
        return ((MenuDrawerItem) getGroup(groupPosition)).getType().ordinal();
    }

    @Override
    public int getChildType(int groupPosition, int childPosition) {
        return ((MenuDrawerItem) getChild(groupPosition, childPosition)).getType().ordinal();
    }

    @Override
    public int getChildTypeCount() {
        return MenuDrawerItem.MenuDrawerItemType.values().length;
    }

    @Override
    public int getGroupTypeCount() {
        return MenuDrawerItem.MenuDrawerItemType.values().length;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return items.get(groupPosition).getSubmenu() == null ? 0 : items.get(groupPosition).getSubmenu().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return items.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return items.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return items.get(groupPosition).getMenuID();
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Views are only created when none is recycled; because recycling is bucketed by type,
            // a reused view already has this item's layout and holder.
            convertView = createGroupViewForItemType(groupPosition, isExpanded, parent);
        }
        MenuDrawerItem item = items.get(groupPosition);


        // Types without a case here, such as logo, are shown as inflated, with no binding.
        switch (MenuDrawerItem.MenuDrawerItemType.values()[getGroupType(groupPosition)]) {

            case header:
            case section:
                bindMenuItem(item, false, isExpanded, convertView, parent);
                break;

            case user:
                // Items of the user type must be MenuDrawerItemClient instances for this cast.
                MenuDrawerItemClient clientItem = (MenuDrawerItemClient) item;
                bindMenuClientItem(clientItem, convertView, parent);
                break;
        }


        return convertView;
    }

    private View createGroupViewForItemType(int groupPosition, boolean isExpanded, ViewGroup parent) {
        // Logo rows get no holder tag, since nothing is ever bound on them.
        View convertView = null;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        switch (MenuDrawerItem.MenuDrawerItemType.values()[getGroupType(groupPosition)]) {
            case user:
                UserItemHolder holder = new UserItemHolder();

                convertView = inflater.inflate(R.layout.menu_client, parent, false);
                holder.profilePic = (CircleImageView) convertView.findViewById(R.id.profile_pic);
                holder.userName = (TextView) convertView.findViewById(R.id.client_name);
                holder.userEmail = (TextView) convertView.findViewById(R.id.client_mail);
                holder.membershipCard = (Button) convertView.findViewById(R.id.member_card_button);

                convertView.setTag(holder);
                break;
            case logo:
                convertView = inflater.inflate(R.layout.menu_item_logo, parent, false);
                break;
            case header:
            case section:
                MenuItemHolder sectionHolder = new MenuItemHolder();
                convertView = inflater.inflate(R.layout.menu_row, parent, false);
                sectionHolder.rightIcon = (IconTextView) convertView.findViewById(R.id.rightIcon);
                sectionHolder.tabName = (TextView) convertView.findViewById(R.id.menuName);
                sectionHolder.leftIcon = (IconTextView) convertView.findViewById(R.id.leftIcon);

                convertView.setTag(sectionHolder);
                break;
        }
        return convertView;
    }

    private void bindMenuClientItem(final MenuDrawerItemClient item, View convertView, ViewGroup parent) {
        final UserItemHolder holder = (UserItemHolder) convertView.getTag();
        User mboClient = item.getMboClient();
        holder.userName.setText(mboClient.getFirstname() + " " + mboClient.getLastname());
        holder.userEmail.setText(mboClient.getUsername());
        holder.profilePic.setFillColorResource(R.color.menuPrimaryText);
        holder.profilePic.setBorderColorResource(R.color.menuPrimaryText);
        holder.profilePic.setDefaultImageResId(R.drawable.staff_profile);
        // Hiding collapses the picture entirely instead of leaving an empty circle.
        holder.profilePic.setVisibility(item.hideUserPhoto() ? View.GONE : View.VISIBLE);


        // The URL is read from the authenticated user, not the item. A non-empty value is loaded
        // directly, null means it hasn't been requested yet, and an empty string means nothing is
        // fetched or requested again.
        final String photoURL = MBAuth.getUser().profileImageUrl;

        if (!StringUtil.isEmpty(photoURL)) {
            fetchPhoto(photoURL, holder, item.hideUserPhoto());
        } else if (photoURL == null) {
            // The request's callbacks run after this bind returns, using the holder captured here.
            MbDataService.getServiceInstance().loadUserService().getUserProfileImage(new Response.Listener<ProfileImageResponse>() {
                @Override
                public void onResponse(ProfileImageResponse response) {
                    String photoURL = response.getUrl();
                    // The fetched URL is cached on the current user and written back through
                    // MBAuth.setUser, so later binds take the direct path.
                    MBAuth.getUser().profileImageUrl = photoURL;
                    MBAuth.setUser(MBAuth.getUser());
                    fetchPhoto(photoURL, holder, item.hideUserPhoto());
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Marking a failure with an empty string stops every later bind from repeating
                    // the request.
                    MBAuth.getUser().profileImageUrl = "";
                }
            });
        }

        // Reassigned on every bind so a recycled user row uses this item's listener.
        holder.membershipCard.setOnClickListener(item.getMembershipCardOnClickListener());
    }

    private void fetchPhoto(String photoURL, final UserItemHolder holder, boolean hidePhoto) {
        // With no URL or a hidden photo nothing loads, and the default image set during binding
        // stays.
        if (photoURL != null && !hidePhoto) {
            holder.profilePic.setImageUrl(photoURL, MbDataService.getServiceInstance().getImageLoader());
        }
    }

    /**
     * Headers and sections use the header label color; every other type uses the primary menu text
     * color.
     */
    private int getDefaultTextColor(Context context, MenuDrawerItem item) {
        int textColor = ContextCompat.getColor(context, R.color.menuPrimaryText);

        switch (item.getType()) {
            case header:
            case section:
                textColor = ContextCompat.getColor(context, R.color.menuHeaderLabel);
                break;
        }

        return textColor;
    }

    /**
     * Same type rule as getDefaultTextColor, but it returns state lists so the text color follows
     * the row's pressed or disabled state.
     */
    private ColorStateList getDefaultColorStateTextColor(Context context, MenuDrawerItem item) {
        ColorStateList textColor = ContextCompat.getColorStateList(context, R.color.menu_row_text);

        switch (item.getType()) {
            case header:
            case section:
                textColor = ContextCompat.getColorStateList(context, R.color.menu_header_row_text);
                break;
        }

        return textColor;
    }

    /**
     * Despite the variable name, this returns the row background, again choosing the header
     * version for headers and sections.
     */
    private Drawable getDefaultColorStateBgColor(Context context, MenuDrawerItem item) {
        Drawable textColor = ContextCompat.getDrawable(context, R.drawable.menu_item_bg);

        switch (item.getType()) {
            case header:
            case section:
                textColor = ContextCompat.getDrawable(context, R.drawable.menu_row_header_bg);
                break;
        }

        return textColor;
    }

    private void bindMenuItem(MenuDrawerItem item, boolean isLastChild, boolean isExpanded, View convertView, ViewGroup parent) {
        Resources res = context.getResources();
        MenuItemHolder holder = (MenuItemHolder) convertView.getTag();

        Iconify.IconValue fontAwesomeIcon = item.getAwesomeIcon();
        // A drawable resource takes precedence over a font icon. It is tinted through a
        // StateDrawable using the default color normally and when disabled, and the selected color
        // when pressed.
        if (item.getIconResource() > 0) {
            StateDrawable statusIconDrawable = new StateDrawable(new Drawable[]{res.getDrawable(item.getIconResource())});
            statusIconDrawable.setNormalColor(getDefaultTextColor(context, item));
            statusIconDrawable.setPressedColor(res.getColor(R.color.menuSelectedText));
            statusIconDrawable.setDisabledColor(getDefaultTextColor(context, item));

            // Clearing the text stops a recycled row's font glyph from drawing over the drawable.
            holder.leftIcon.setText("");
            holder.leftIcon.setBackgroundDrawable(statusIconDrawable);

            holder.leftIcon.setVisibility(View.VISIBLE);
        } else if (fontAwesomeIcon != null) {
            holder.leftIcon.setVisibility(View.VISIBLE);
            // Removing the background stops a recycled row's drawable icon from showing behind the
            // glyph.
            holder.leftIcon.setBackgroundDrawable(null);

            holder.leftIcon.setTextColor(getDefaultColorStateTextColor(context, item));
            holder.leftIcon.setText(fontAwesomeIcon.formattedName());
        } else {
            holder.leftIcon.setVisibility(View.GONE);
        }

        // Background and text colors are reapplied on every bind, because a recycled view may have
        // held another type.
        convertView.setBackgroundDrawable(getDefaultColorStateBgColor(context, item));
        holder.tabName.setText(item.getTitle());
        holder.tabName.setTextColor(getDefaultColorStateTextColor(context, item));

        convertView.setContentDescription(item.getMenuItemDescription());
        switch (item.getType()) {
            case header:
                // The arrow shows only for collapsible headers, pointing up when expanded and down
                // otherwise.
                holder.rightIcon.setVisibility(item.canCollapse() ? View.VISIBLE : View.GONE);
                holder.rightIcon.setTextColor(getDefaultColorStateTextColor(context, item));
                holder.rightIcon.setText(isExpanded ? Iconify.IconValue.fa_arrow_up.formattedName() :
                        Iconify.IconValue.fa_arrow_down.formattedName());
                break;
            default:
                // Other types get a chevron in reading direction, so a right-to-left default
                // locale gives a left chevron.
                boolean isRTL = TextUtilsCompat.
                        getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
                holder.rightIcon.setTextColor(getDefaultColorStateTextColor(context, item));
                holder.rightIcon.setText(isRTL ? Iconify.IconValue.fa_chevron_left.formattedName() :
                        Iconify.IconValue.fa_chevron_right.formattedName());
                break;

        }
    }

    @Override
    public boolean hasStableIds() {
        // False tells the list not to rely on menu ids staying tied to the same row across data
        // changes.
        return false;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Children get the same holder as sections, so bindMenuItem's cast to MenuItemHolder
            // holds.
            MenuItemHolder holder = new MenuItemHolder();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.menu_row, parent, false);
            holder.rightIcon = (IconTextView) convertView.findViewById(R.id.rightIcon);
            holder.tabName = (TextView) convertView.findViewById(R.id.menuName);
            holder.leftIcon = (IconTextView) convertView.findViewById(R.id.leftIcon);

            convertView.setTag(holder);
        }

        MenuDrawerItem item = (MenuDrawerItem) getChild(groupPosition, childPosition);
        // Children are always bound as not expanded, so a header-type child shows the down arrow.
        bindMenuItem(item, isLastChild, false, convertView, parent);

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child row can be selected and clicked.
        return true;
    }

    private class UserItemHolder {
        CircleImageView profilePic;
        TextView userName;
        TextView userEmail;
        Button membershipCard;
    }

    private class MenuItemHolder {
        IconTextView leftIcon;
        TextView tabName;
        IconTextView rightIcon;
    }
}
