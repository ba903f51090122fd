/*
 * Lists visits grouped under month-and-year headers taken from each visit's start time, one row
 * per visit showing its name, staff, location, day, time and confirmation state.
 * createItemViewHolder runs first for a row view: it looks up the child views once, builds the
 * row's and time box's state-dependent backgrounds, and stores the holder as the view's tag.
 * bindItemView then reads that tag back and fills it for a given position, so a view must have
 * gone through createItemViewHolder before it is bound. Whether staff names and the waitlist icon
 * appear is fixed by the two flags passed to the constructor.
 */
package com.weldaza.fma.views.fragments.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.IconTextView;
import android.widget.TextView;

import com.weldaza.fma.R;
import com.weldaza.fma.constants.ApplicationConstants;
import com.weldaza.fma.model.Visit;
import com.weldaza.fma.util.ColorHelper;
import com.weldaza.fma.util.DateFormatHelper;
import com.joanzapata.android.iconify.Iconify;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ProfileMyClassesAdapter extends SectionArrayAdapter<Visit> {

    /**
     * Its output is split on a space in bindItemView, so a time such as "7:30 PM" puts "7:30" in
     * the hour view and "PM" in the separate AM/PM view.
     */
    private final DateFormat timeFormatter = DateFormatHelper.getSupportedTimeFormatter();
    /**
     * Abbreviated weekday followed by two-digit day of month, shown in the day view.
     */
    private final DateFormat dateFormatter = new SimpleDateFormat("EEE dd");
    private boolean showStaffName;
    private boolean hideWaitlistInfo;


    public ProfileMyClassesAdapter(Context context, List<Visit> objects, boolean canShowStaffName, boolean hideWaitlistInfo) {
        super(context, R.layout.appointment_header_row, android.R.id.text1, objects, new Sectionizer<Visit>() {
            // Header pattern of full month name and four-digit year, upper-cased below, so every
            // visit in the same month and year lands in one section.
            private DateFormat formatter = new SimpleDateFormat("MMMM yyyy");

            @Override
            public String getSection(Visit item) {
                // A visit with no start time is given an empty section name rather than failing on
                // format.
                return item.getStartDateTime() != null ? formatter.format(item.getStartDateTime()).toUpperCase() : "";
            }
        });

        showStaffName = canShowStaffName;
        this.hideWaitlistInfo = hideWaitlistInfo;
    }

    @Override
    protected int getItemResource(int position) {
        return R.layout.profile_myclasses_row;
    }

    @Override
    protected void createItemViewHolder(int position, View convertView) {
        Context context = getContext();
        Resources res = context.getResources();

        MyClassesHolder holder = new MyClassesHolder();
        holder.staffName = (TextView) convertView.findViewById(R.id.class_staff);
        holder.className = (TextView) convertView.findViewById(R.id.class_name);

        holder.classDate = (TextView) convertView.findViewById(R.id.class_day);
        holder.classTime = (TextView) convertView.findViewById(R.id.class_hour);
        holder.hourAMPM = (TextView) convertView.findViewById(R.id.class_ampm);

        holder.location = (TextView) convertView.findViewById(R.id.class_location);
        holder.confirmed = (IconTextView) convertView.findViewById(R.id.confirmed);
        holder.waitlistUnconfirmed = (TextView) convertView.findViewById(R.id.waitlist_unconfirmed);
        holder.iconView = convertView.findViewById(R.id.class_confirmed_icon);
        holder.chevron = (IconTextView) convertView.findViewById(R.id.row_arrow);

        holder.row = convertView.findViewById(R.id.class_row);

        View rowampm = convertView.findViewById(R.id.class_row_ampm);

        // Pressed, focused and selected all use the selected color; the row background is built in
        // code by createStateDrawableColorBackground, unlike the time box's, which comes from a
        // resource.
        StateListDrawable rowBgDrawableStateList = createStateDrawableColorBackground(res.getColor(R.color.scheduleBackgroundSelected), res.getColor(R.color.scheduleBackgroundNormal), res.getColor(R.color.scheduleBackgroundUnavailable));
        holder.row.setBackgroundDrawable(rowBgDrawableStateList);

        // Drawables loaded from resources share state with other users of the same resource, which
        // is why each child below is mutated before its colors change.
        StateListDrawable leftBgDrawableStateList = (StateListDrawable) res.getDrawable(R.drawable.class_row_left_bg);
        rowampm.setBackgroundDrawable(leftBgDrawableStateList);

        // getCurrent returns the child for the drawable's present state, which is colored with the
        // normal color first.
        LayerDrawable bgDrawable = (LayerDrawable) leftBgDrawableStateList.getCurrent().mutate();
        applyColorToLeftBg(res.getColor(R.color.scheduleBackgroundNormal), bgDrawable);

        int[] currentState = leftBgDrawableStateList.getState();

        // Forcing the pressed state makes getCurrent return the pressed child so it can be given
        // the selected color; this is the only way the code reaches each child.
        leftBgDrawableStateList.setState(new int[]{android.R.attr.state_pressed});
        bgDrawable = (LayerDrawable) leftBgDrawableStateList.getCurrent().mutate();
        applyColorToLeftBg(res.getColor(R.color.scheduleBackgroundSelected), bgDrawable);

        // The negated attribute matches the not-enabled state, whose child gets the unavailable
        // color.
        leftBgDrawableStateList.setState(new int[]{-android.R.attr.state_enabled});
        bgDrawable = (LayerDrawable) leftBgDrawableStateList.getCurrent().mutate();
        applyColorToLeftBg(res.getColor(R.color.scheduleBackgroundUnavailable), bgDrawable);

        // Restore the original state
        leftBgDrawableStateList.setState(currentState);

        convertView.setTag(holder);
    }

    /**
     * Recolors one time-box child: the layer with id border gets a dashed stroke shifted by 0.8
     * times the darkening constant, and the background layer is filled with the color shifted by
     * the full constant, so the fill moves further from the base color than the border does.
     */
    private void applyColorToLeftBg(int color, LayerDrawable background) {
        Context context = getContext();
        Resources res = context.getResources();
        GradientDrawable selectedBgBorder = (GradientDrawable) background.findDrawableByLayerId(R.id.border).mutate();
        GradientDrawable selectedBg = (GradientDrawable) background.findDrawableByLayerId(R.id.background).mutate();

        int borderColor = ColorHelper.colorByDarkeningOrLighteningTo(color, ApplicationConstants.CUSTOMIZATIONS_SCHEDULE_TIME_BOX_DARKENING * .8f);
        int darkenBackgroundColor = ColorHelper.colorByDarkeningOrLighteningTo(color, ApplicationConstants.CUSTOMIZATIONS_SCHEDULE_TIME_BOX_DARKENING);
        selectedBgBorder.setStroke((int) res.getDimension(R.dimen.schedule_time_border_width), borderColor, res.getDimension(R.dimen.schedule_time_border_dash_width), res.getDimension(R.dimen.schedule_time_border_dash_gap));
        selectedBg.setColor(darkenBackgroundColor);
    }

    /**
     * StateListDrawable uses the first entry whose states match, so the order matters: a pressed
     * row that is also enabled matches the pressed entry first and shows the pressed color, not
     * the normal one.
     */
    private StateListDrawable createStateDrawableColorBackground(int pressedColor, int normalColor, int disabledColor) {

        StateListDrawable bgDrawableStateList = new StateListDrawable();
        bgDrawableStateList.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(pressedColor));
        bgDrawableStateList.addState(new int[]{android.R.attr.state_focused}, new ColorDrawable(pressedColor));
        bgDrawableStateList.addState(new int[]{android.R.attr.state_selected}, new ColorDrawable(pressedColor));
        bgDrawableStateList.addState(new int[]{android.R.attr.state_enabled}, new ColorDrawable(normalColor));
        bgDrawableStateList.addState(new int[]{-android.R.attr.state_enabled}, new ColorDrawable(disabledColor));
        return bgDrawableStateList;
    }

    @Override
    protected void bindItemView(int position, View convertView, ViewGroup parent, int viewType) {
        Visit item = getItem(position);
        Integer appointmentID = item.getAppointmentID();
        // A null or zero appointment ID both mean the visit is a class rather than an appointment.
        boolean isAppointment = appointmentID != null && appointmentID != 0;
        MyClassesHolder holder = (MyClassesHolder) convertView.getTag();
        // A visit starting before now is disabled, which hides the chevron and the confirmation
        // icon; a visit with no start date counts as disabled.
        boolean isEnabled = item.getStartDateTime() != null && !item.getStartDateTime().before(Calendar.getInstance().getTime());
        holder.className.setText(Html.fromHtml(item.getName()));

        if (showStaffName) {
            holder.staffName.setVisibility(View.VISIBLE);
            if (item.getStaff() != null)
                holder.staffName.setText(item.getStaff().getName());
            else
                holder.staffName.setText(R.string.empty_message);
        } else
            holder.staffName.setVisibility(View.GONE);

        if (item.getLocation() != null)
            holder.location.setText(item.getLocation().getName());
        else
            holder.location.setText(null);


        // The chevron and the confirmation icon appear only for upcoming visits, and the icon is
        // further limited to non-appointments.
        holder.chevron.setVisibility(isEnabled ? View.VISIBLE : View.GONE);
        holder.confirmed.setVisibility(isEnabled && !isAppointment ? View.VISIBLE : View.GONE);
        // A check-circle icon in the success color for confirmed visits, a warning triangle in the
        // neutral color otherwise; text and color are set even when the icon is hidden.
        holder.confirmed.setText(item.isConfirmed() ? Iconify.IconValue.fa_check_circle_o.formattedName() : Iconify.IconValue.fa_exclamation_triangle.formattedName());
        holder.confirmed.setTextColor(ContextCompat.getColor(getContext(), item.isConfirmed() ? R.color.successAction : R.color.neutralAction));

        // Unlike the icon, the unconfirmed label depends only on confirmation, so it shows for
        // past visits too.
        holder.waitlistUnconfirmed.setVisibility(item.isConfirmed() ? View.GONE : View.VISIBLE);

        holder.iconView.setVisibility(hideWaitlistInfo ? View.GONE : View.VISIBLE);


        Date startDate = item.getStartDateTime();
        holder.classDate.setText(startDate != null ? dateFormatter.format(startDate) : "");

        // With no start time the empty string splits into one empty element, so index 0 always
        // exists; a 24-hour time such as "19:30" also gives one element and no AM/PM.
        String[] time_ampm = (startDate != null ? timeFormatter.format(startDate) : "").split(" ");

        boolean hasAMPM = time_ampm.length > 1 ? true : false;
        // The size is reset to 14sp on every bind because a reused view may still carry the 8sp
        // size set for a time-to-be-decided visit.
        holder.classTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        // A time-to-be-decided visit replaces the hour with a localized label in smaller text and
        // hides the AM/PM part even when the formatter produced one.
        if (item.isVisitTimeTBD()) {
            holder.classTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
            hasAMPM = false;
            time_ampm[0] = getContext().getString(R.string.enrollment_time_tbd);
        }

        holder.hourAMPM.setVisibility(hasAMPM ? View.VISIBLE : View.GONE);
        holder.hourAMPM.setText(hasAMPM ? time_ampm[1] : "");
        holder.classTime.setText(time_ampm[0]);
    }

    @Override
    protected CharSequence getEmptySectionText() {
        return null;
    }

    /**
     * Filled once per view in createItemViewHolder and read back through the view tag in
     * bindItemView; row is used only to set its background.
     */
    private class MyClassesHolder {
        TextView staffName;
        TextView className;

        TextView classTime;
        TextView classDate;
        TextView hourAMPM;

        TextView location;
        TextView waitlistUnconfirmed;
        IconTextView confirmed;
        View iconView;
        IconTextView chevron;
        View row;
    }
}
