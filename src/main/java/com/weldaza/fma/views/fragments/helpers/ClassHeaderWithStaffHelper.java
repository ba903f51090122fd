/*
 * Fills a class or appointment header with the title, instructor row, date, time, length and
 * spaces text, room, class type and check-in mark. The constructor finds every child view once in
 * a supplied root view and keeps the fragment, which is later used for strings, resources and the
 * hosting activity. Each public setup method reads a different model with the GymSettings and
 * writes into the same widgets, so a later call overwrites what an earlier one set. The setup
 * methods for ClassData, ScheduleItem and ClassSchedule go through updateStaffData for the
 * instructor row, while setupWithClassObject writes only the length and spaces text.
 */
package com.weldaza.fma.views.fragments.helpers;

import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CircleImageView;
import android.widget.IconTextView;
import android.widget.TextView;

import com.weldaza.fma.R;
import com.weldaza.fma.model.ClassData;
import com.weldaza.fma.model.ClassDescription;
import com.weldaza.fma.model.ClassSchedule;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.model.ScheduleItem;
import com.weldaza.fma.model.SessionType;
import com.weldaza.fma.model.Staff;
import com.weldaza.fma.util.ColorHelper;
import com.weldaza.fma.util.DateFormatHelper;
import com.weldaza.fma.util.NavigationActivityHelper;
import com.weldaza.fma.util.StringUtil;
import com.weldaza.fma.views.MainNavigationActivity;
import com.galrelor.data.services.http.services.MbDataService;
import com.galrelor.domain.ClassTypeObject;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Set;

public class ClassHeaderWithStaffHelper {
    private ViewGroup staffDateInfo;
    private ViewGroup instructorInfo;
    private TextView instructorName;
    private CircleImageView instructorPic;
    private TextView className;
    private TextView classDate;
    private TextView classTime;
    private TextView classLengthRemainingSpaces;
    private TextView classRoom;
    private TextView classType;
    private ViewGroup checkInBox;
    private IconTextView checkInIcon;

    /**
     * The fragment passed to the constructor; it must stay attached while setup methods or the
     * instructor click run, because they call getString, getResources, getContext and getActivity
     * on it.
     */
    private Fragment context;

    /**
     * The root view must contain every id looked up here with a matching widget type, otherwise a
     * cast fails; a missing checkInIcon fails at once on the colour call below.
     */
    public ClassHeaderWithStaffHelper(Fragment ctx, View v) {
        context = ctx;
        staffDateInfo = (ViewGroup) v.findViewById(R.id.profile_info);
        instructorInfo = (ViewGroup) v.findViewById(R.id.instructor_info);
        instructorName = (TextView) v.findViewById(R.id.class_instructor);
        instructorPic = (CircleImageView) v.findViewById(R.id.instructor_pic);
        className = (TextView) v.findViewById(R.id.className);
        classDate = (TextView) v.findViewById(R.id.classDate);
        classTime = (TextView) v.findViewById(R.id.classTime);
        classLengthRemainingSpaces = (TextView) v.findViewById(R.id.classLengthSpacesLeft);
        classRoom = (TextView) v.findViewById(R.id.classRoom);
        classType = (TextView) v.findViewById(R.id.classType);
        checkInBox = (ViewGroup) v.findViewById(R.id.checkInBox);
        checkInIcon = (IconTextView) v.findViewById(R.id.checkInIcon);
        // The check-in icon's text colour is derived once from the successAction colour through
        // ColorHelper, so later setup calls never change it.
        checkInIcon.setTextColor(ColorHelper.textColorForBackground(ContextCompat.getColor(ctx.getContext(),R.color.successAction)));
    }

    /**
     * A null data object leaves every view untouched; settings must be non-null. Labels are
     * appended in the order duration, waitlist, full, spaces, and several of them can appear
     * together.
     */
    public void setupWithClassObject(ClassTypeObject data,
                                     GymSettings settings,
                                     boolean isSubsInRed) {
        if (data != null) {
            ArrayList<String> classLengthSpacesAvailable = new ArrayList<String>();

            if (settings.isClassDurationAvailable()) {
                long startMillis = data.getStartDate().getTime();
                long endMillis = data.getEndDate().getTime();
                long diff = endMillis - startMillis;
                // Integer division truncates to whole minutes, for example 5,400,000 ms gives 90;
                // the label is added only when the end is after the start.
                long diffMinutes = diff / (60 * 1000);

                if (diff > 0) {
                    classLengthSpacesAvailable.add(context.getString(R.string.classDuration, diffMinutes));
                }
            }


            // LEFT SPACES

            int leftSpace = 0;

            // A null setting counts as false, so the spaces count is hidden unless the setting is
            // TRUE.
            boolean isLeftSpacesAvailable = Boolean.TRUE.equals(settings.isSpaceInClassAvailable());
            boolean hideLeftSpaces = !isLeftSpacesAvailable;

            // A capacity of 0 or less means no count is known and leftSpace stays 0, so no spaces
            // label is added.
            if (data.getCapacity() > 0) {
                int capacity = data.getCapacity();
                int totalBooked = data.getNumberRegistered();
                leftSpace = capacity - totalBooked;

            }
            // Overbooking is clamped, for example capacity 20 with 22 registered gives -2, shown
            // as 0 spaces.
            if (leftSpace < 0) {
                leftSpace = 0;
            }

            if (data.isWaitlistable()) {
                classLengthSpacesAvailable.add(context.getString(R.string.class_wait_list));
            }

            if (data.isFull()) {
                classLengthSpacesAvailable.add(context.getString(R.string.class_full));
            }

            if (!hideLeftSpaces && leftSpace > 0) {
                classLengthSpacesAvailable.add(context.getResources().getQuantityString(R.plurals.pluralSpaceAvailable, leftSpace, leftSpace));
            }

            String [] lengthSpacesArray = new String [classLengthSpacesAvailable.size()];
            lengthSpacesArray = classLengthSpacesAvailable.toArray(lengthSpacesArray);

            // The collected labels become one line separated by " | ", for example the duration
            // text followed by the spaces text.
            String lengthSpaces = StringUtil.join(lengthSpacesArray, " | ");
            classLengthRemainingSpaces.setText(lengthSpaces);
        }
    }

    /**
     * Unlike setupWithClassObject, this method rewrites every header field and shows at most one
     * of the spaces, waitlist or full labels. Both data and settings must be non-null, and the
     * start time must be present because it is formatted and read without a check.
     */
    public void setupWithClassData(ClassData data,
                                   GymSettings settings,
                                   boolean isSubsInRed) {

        // Null Boolean settings are treated as false here and in the next two flags, so each
        // option is on only when explicitly TRUE.
        boolean allowMobileSignup = (settings.isAllowMobileSignup() != null && settings.isAllowMobileSignup());
        boolean showClassTypeInDetail = (settings.getShowClassTypeInDetail() != null && settings.getShowClassTypeInDetail());

        // The row state depends on whether mobile signup is allowed and decides whether the class
        // counts as waitlisted or reserved below.
        ClassData.ClassRowState state = data.getClassState(allowMobileSignup);

        boolean hideClassRoomInformation = settings.getHideClassRoomInformation() != null
                                                && settings.getHideClassRoomInformation();

        ClassDescription classDesc = data.getClassDescription();
        Staff staff = data.getStaff();

        //INFO
        if (classDesc != null) {
            className.setText(classDesc.getName());
        } else {
            className.setText("");
        }

        // A null cancel flag counts as not cancelled.
        boolean classCanceled = Boolean.TRUE.equals(data.getIsCanceled());

        // STAFF DATA
        updateStaffData(staff, settings.isInstructorNameAvailable(), data.getSubstitute(), classCanceled, isSubsInRed);


        // LENGTH SPACES
        ArrayList<String> classLengthSpacesAvailable = new ArrayList<String>();

        // Class Length

        if (settings.isClassDurationAvailable()) {
            long startMillis = data.getStartDateTime().getTime();
            long endMillis = data.getEndDateTime().getTime();
            long diff = endMillis - startMillis;
            long diffMinutes = diff / (60 * 1000);

            if (diff > 0) {
                classLengthSpacesAvailable.add(context.getString(R.string.classDuration, diffMinutes));
            }
        }

        // LEFT SPACES

        int leftSpace = 0;

        boolean isLeftSpacesAvailable = Boolean.TRUE.equals(settings.isSpaceInClassAvailable());
        // The count is hidden when the class has no capacity info or the setting is off; either
        // reason is enough.
        boolean hideLeftSpaces = !data.hasCapacityInfo() || !isLeftSpacesAvailable;

        if (data.hasCapacityInfo()) {
            int capacity = data.getMaxCapacity();
            int totalBooked = data.getTotalBooked();
            leftSpace = capacity - totalBooked;

        }

        // Clamping keeps an overbooked class, for example 10 places with 12 booked, at 0 so it
        // reaches the full branch instead of a negative count.
        if (leftSpace < 0) {
            leftSpace = 0;
        }

        boolean isWaitlistAvailable = state == ClassData.ClassRowState.HAS_WAITLIST;
        boolean isReserved = state == ClassData.ClassRowState.RESERVED;

        // Only one of the spaces count, waitlist or full label is shown. "Full" appears for a
        // class with capacity info, no space left and no waitlist, even when the settings hide the
        // spaces count.
        if (!hideLeftSpaces && leftSpace > 0) {
            classLengthSpacesAvailable.add(context.getResources().getQuantityString(R.plurals.pluralSpaceAvailable, leftSpace, leftSpace));
        } else if (!hideLeftSpaces && isWaitlistAvailable && !isReserved) {
            // The waitlist label is skipped once the class is already reserved.
            classLengthSpacesAvailable.add(context.getString(R.string.class_wait_list));
        } else if (data.hasCapacityInfo() && leftSpace == 0 && !isWaitlistAvailable){
            // For example capacity 10 with 10 booked gives leftSpace 0, and without a waitlist the
            // class is labelled full.
            classLengthSpacesAvailable.add(context.getString(R.string.class_full));
        }

        String [] lengthSpacesArray = new String [classLengthSpacesAvailable.size()];
        lengthSpacesArray = classLengthSpacesAvailable.toArray(lengthSpacesArray);
        String lengthSpaces = StringUtil.join(lengthSpacesArray, " | ");
        classLengthRemainingSpaces.setText(lengthSpaces);

        // DATE TIME
        SimpleDateFormat dateFormatter = new SimpleDateFormat("EEEE / MMMM dd");
        DateFormat timeFormatter = DateFormatHelper.getSupportedTimeFormatter();

        // The pattern shows the full weekday and month names in the default locale.
        classDate.setText(dateFormatter.format(data.getStartDateTime()));

        // A time marked TBD replaces the formatted start time with the TBD string.
        if (data.isClassTimeTBD()) {
            classTime.setText(R.string.enrollment_time_tbd);
        } else {
            classTime.setText(timeFormatter.format(data.getStartDateTime()));
        }

        // Class Room
        if (hideClassRoomInformation || data.getResource() == null ||
                                        data.getResource().getName() == null ||
                                        "".equals(data.getResource().getName())) {
            classRoom.setVisibility(View.GONE);
        } else {
            classRoom.setVisibility(View.VISIBLE);
            // The resource name is parsed as HTML so entities render; formatting it into the
            // class_room string keeps only its text.
            Spanned classRoomString = Html.fromHtml(data.getResource().getName());
            classRoom.setText(context.getString(R.string.class_room, classRoomString));
        }

        // CLASS WITH CHECK-IN
        if (data.getVisits() != null && data.getVisits().size() > 0 && Boolean.TRUE.equals(data.getVisits().get(0).getSignedIn())) {
            // Only the first visit is checked, and the box is shown only when its signedIn flag is
            // TRUE.
            checkInBox.setVisibility(View.VISIBLE);
        } else {
            checkInBox.setVisibility(View.GONE);
        }

        // CLASS Type
        if (showClassTypeInDetail && classDesc != null && classDesc.getSessionType() != null) {
            // The type is shown only when the setting is on and the description has a session
            // type.
            classType.setVisibility(View.VISIBLE);
            classType.setText(classDesc.getSessionType().getName());
        } else {
            classType.setVisibility(View.GONE);
        }
    }

    /**
     * Resets the picture's colours and default image on each call, then either fills the
     * instructor row or hides and clears it. The row is shown only when staff is non-null and the
     * instructor name setting allows it.
     */
    private void updateStaffData(final Staff staff, boolean isInstructorAvailable, boolean isSubstitute, boolean classCanceled, boolean isSubsInRed) {
        context.getResources();
        instructorPic.setFillColorResource(R.color.classDetailTextColor);
        instructorPic.setBorderColorResource(R.color.classDetailTextColor);
        instructorPic.setDefaultImageResId(R.drawable.staff_profile);

        if (staff != null && isInstructorAvailable) {
            instructorInfo.setVisibility(View.VISIBLE);

            String thumbUrl = staff.getImageUrl();

            // Without a URL no image load is started.
            if (thumbUrl != null) {
                instructorPic.setImageUrl(thumbUrl, MbDataService.getServiceInstance().getImageLoader());
            }

            if (classCanceled) {
                // A cancelled class shows the cancelled text in place of the name, and the text
                // colour is not reset in this branch, so it keeps whatever colour an earlier call
                // set.
                instructorName.setText(R.string.class_cancelled);
            } else {
                if (isSubstitute && isSubsInRed) {
                    // Red is used only when the class has a substitute and the caller asked for
                    // substitutes in red.
                    instructorName.setTextColor(Color.RED);
                } else {
                    instructorName.setTextColor(ContextCompat.getColor(context.getContext(),R.color.classDetailTextColor));
                }
                String staffName = staff.getName();
                // The name is parsed as HTML; a null name shows empty text.
                instructorName.setText(staffName != null ? Html.fromHtml(staffName) : "");
            }

            // Tapping the picture opens the staff info fragment for the captured staff; the
            // hosting activity must be a MainNavigationActivity or the cast fails.
            instructorPic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MainNavigationActivity)context.getActivity())
                            .addFragmentToStack(NavigationActivityHelper
                                    .getScheduleStaffInfoFragment(context.getActivity(), staff));
                }
            });
        } else {
            // Clearing the listener stops a tap from opening a staff member set by an earlier
            // call.
            instructorInfo.setVisibility(View.GONE);
            instructorName.setText("");
            instructorPic.setOnClickListener(null);
        }
    }

    /**
     * Only the profile_info group changes; Android does not pass the enabled state on to its
     * children.
     */
    public void setElementsEnabled(boolean enabled) {
        staffDateInfo.setEnabled(enabled);
    }

    /**
     * The shown time range comes from the startTime and endTime arguments, while the date and the
     * length fallback come from the schedule item itself. startTime must be non-null.
     */
    public void setupWithScheduleItem(ScheduleItem scheduleItem, GymSettings settings, Date startTime, Date endTime) {
        Staff staff = scheduleItem.getStaff();
        // A null setting means the appointment length is shown.
        boolean hideAppointmentLength = settings.getHideAppointmentLength() != null ? settings.getHideAppointmentLength() : false;
        // Appointments are never treated as substitute or cancelled, so the name uses the normal
        // detail text colour.
        updateStaffData(staff, settings.isInstructorNameAvailable(), false, false, false);

        //INFO
        className.setText(scheduleItem.getSessionType().getName());


        // DATE TIME
        SimpleDateFormat dateFormatter = new SimpleDateFormat("EEEE / MMMM dd");
        DateFormat timeFormatter = DateFormatHelper.getSupportedTimeFormatter();

        classDate.setText(dateFormatter.format(scheduleItem.getStartDateTime()));
        // A null end leaves the range open after the dash, for example the start time followed by
        // " - ".
        classTime.setText(String.format("%s - %s", timeFormatter.format(startTime), endTime != null ? timeFormatter.format(endTime) : ""));
        // Room and class type do not apply to appointments and are always hidden.
        classRoom.setVisibility(View.GONE);
        classType.setVisibility(View.GONE);
        classLengthRemainingSpaces.setVisibility(hideAppointmentLength ? View.GONE : View.VISIBLE);
        if (!hideAppointmentLength) {
            SessionType scheduleItemSessionType = scheduleItem.getSessionType();
            // The session type's default length is preferred. A missing session type or a null or
            // 0 length falls back to the scheduled span in minutes, truncated, for example 45 for
            // 2,700,000 ms; without an end it stays 0.
            int timeLength = scheduleItemSessionType != null ? (scheduleItemSessionType.getDefaultTimeLength() != null ? scheduleItemSessionType.getDefaultTimeLength() : 0) : 0;
            if (timeLength == 0 && scheduleItem.getEndDateTime() != null) {
                long startMillis = scheduleItem.getStartDateTime().getTime();
                long endMillis = scheduleItem.getEndDateTime().getTime();
                long diffMinutes = (endMillis - startMillis) / (60 * 1000);
                timeLength = (int) diffMinutes;
            }
            // The length label is set even when it stays 0.
            classLengthRemainingSpaces.setText(context.getString(R.string.classDuration, timeLength));
        }
    }

    /**
     * Shows an enrollment that spans a date range, with its class times and the days it meets.
     * Staff is never marked substitute or cancelled here, and the room line is reused for the days
     * of the week.
     */
    public void setupWithClassSchedule(ClassSchedule data, GymSettings settings) {
        Staff staff = data.getStaff();
        ClassDescription desc = data.getClassDescription();
        updateStaffData(staff, settings.isInstructorNameAvailable(), false, false, false);
        // Class Name
        if (desc != null) {
            className.setText(desc.getName());
        } else {
            className.setText("");
        }

        // Short locale date format, used for both ends of the range.
        DateFormat dateFormatter = DateFormat.getDateInstance(DateFormat.SHORT);
        DateFormat timeFormatter = DateFormatHelper.getSupportedTimeFormatter();
        // A missing start shows the TBD text and a missing end is left empty, so the range can
        // read as the TBD text followed by " - ".
        String startTime = data.getStartTime() != null ? timeFormatter.format(data.getStartTime()) : context.getString(R.string.enrollment_time_tbd);
        String endTime = data.getEndTime() != null ? timeFormatter.format(data.getEndTime()) : "";
        String enrollmentTime = String.format("%s - %s", startTime, endTime);

        // DATE TIME
        classDate.setText(String.format("%s - %s",
                dateFormatter.format(data.getStartDate()),
                dateFormatter.format(data.getEndDate())));

        classTime.setText(enrollmentTime);

        // Writes the meeting days into the classRoom view in place of a room.
        updateEnrollmentDays(data);

        // Class Length

        if (settings.isClassDurationAvailable()) {
            // A missing time counts as 0 ms; when both times exist, for example 9:00 to 10:30, the
            // difference gives 90 minutes.
            long startMillis = data.getStartTime() != null ? data.getStartTime().getTime() : 0;
            long endMillis = data.getEndTime() != null ? data.getEndTime().getTime() : 0;
            long diff = endMillis - startMillis;
            long diffMinutes = diff / (60 * 1000);

            String classLength = "";
            if (diffMinutes > 0) {
                classLength = context.getString(R.string.classDuration, diffMinutes);
            }
            // With the setting on, the view stays visible even when no positive length exists, and
            // then shows empty text.
            classLengthRemainingSpaces.setVisibility(View.VISIBLE);
            classLengthRemainingSpaces.setText(classLength);
        } else {
            classLengthRemainingSpaces.setVisibility(View.GONE);
            classLengthRemainingSpaces.setText("");
        }
        classType.setVisibility(View.GONE);
    }

    /**
     * Joins the keys of the days-of-week map with " - " in the map's key set order. It does not
     * change the classRoom view's visibility, so that stays as an earlier call left it.
     */
    protected void updateEnrollmentDays(ClassSchedule data) {
        // Class Room
        Set<String> days = data.getDaysOfWeekString().keySet();
        String [] daysArray = new String [days.size()];
        daysArray = days.toArray(daysArray);

        classRoom.setText(StringUtil.join(daysArray, " - "));
    }
}
