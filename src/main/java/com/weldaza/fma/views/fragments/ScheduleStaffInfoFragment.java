/*
 * Shows one staff member's photo, name and biography, taken from a Staff object passed in the
 * fragment arguments. onCreate reads the Staff once, and onCreateView inflates the layout, styles
 * the picture and fills the views only when a Staff was given, so without one the layout keeps its
 * default contents. The name comes from getStaffName, which prefers the full name and otherwise
 * joins the first and last names.
 */
package com.weldaza.fma.views.fragments;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CircleImageView;
import android.widget.TextView;

import com.weldaza.fma.R;
import com.weldaza.fma.model.Staff;
import com.galrelor.data.services.http.services.MbDataService;

/**
 * A staff member's page: photo, name and biography, from the staff of a class or appointment
 * header (NavigationActivityHelper.getScheduleStaffInfoFragment).
 */
public class ScheduleStaffInfoFragment extends FMAFragment {

    /**
     * Argument key under which the caller puts the Serializable Staff to show.
     */
    public static final String ARGS_STAFF_DATA = "ScheduleStaffInfo.ARGS_STAFF_DATA";

    private Staff staff;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // Read in onCreate rather than onCreateView, so each new view of this fragment reuses
            // the same Staff; a missing key leaves staff null.
            staff = (Staff) args.getSerializable(ARGS_STAFF_DATA);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_schedule_staff_info, container, false);
        CircleImageView picture = (CircleImageView) v.findViewById(R.id.staff_info_pic);
        TextView name = (TextView) v.findViewById(R.id.staff_info_name);
        TextView bio = (TextView) v.findViewById(R.id.staff_info_bio);

        picture.setFillColorResource(R.color.classDetailTextColor);
        picture.setBorderColorResource(R.color.classDetailTextColor);
        // Colors and the default drawable are set for every view, including when staff is null or
        // has no image URL.
        picture.setDefaultImageResId(R.drawable.staff_profile);

        if (staff != null) {
            if (staff.getImageUrl() != null) {
                picture.setImageUrl(staff.getImageUrl(), MbDataService.getServiceInstance().getImageLoader());
            }
            // The name is parsed as HTML too, so entities in it show as characters; an empty
            // result from getStaffName leaves the name blank.
            name.setText(Html.fromHtml(getStaffName(staff)));
            // The biography is HTML from the studio; its links can be followed.
            if (!TextUtils.isEmpty(staff.getBio())) {
                bio.setText(Html.fromHtml(staff.getBio()));
                bio.setMovementMethod(LinkMovementMethod.getInstance());
            } else {
                // With no biography the view is hidden rather than left as an empty gap.
                bio.setVisibility(View.GONE);
            }
        }
        return v;
    }

    /**
     * The staff's name, or first and last name when no full name is given.
     */
    private static String getStaffName(Staff staff) {
        // Example: with an empty full name, first name F and last name L give "F L", F alone gives
        // "F", and both null give an empty string.
        if (!TextUtils.isEmpty(staff.getName())) {
            return staff.getName();
        }
        StringBuilder name = new StringBuilder();
        if (staff.getFirstName() != null) {
            name.append(staff.getFirstName());
        }
        if (staff.getLastName() != null) {
            // The space goes only between two parts, so a lone last name has no leading space.
            if (name.length() > 0) {
                name.append(' ');
            }
            name.append(staff.getLastName());
        }
        return name.toString();
    }
}
