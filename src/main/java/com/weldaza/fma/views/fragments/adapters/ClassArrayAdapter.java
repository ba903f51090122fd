/*
 * Drives a sectioned list of scheduled classes, grouping rows under day headers built from each
 * class's start time and styling each row by the class's booking state. Row view types are the
 * state ordinals, so a row view is only reused for a class in the same state. That is why
 * per-state colours and icons are set once, when the view is created (createHolder, then
 * initRowItem), while bindView fills in the per-item text on every bind. Staff and session type
 * lists set through filter are kept as fields and read by filteredItems while the list is
 * narrowed.
 */
package com.weldaza.fma.views.fragments.adapters;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.text.TextUtilsCompat;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.IconTextView;
import android.widget.TextView;

import com.weldaza.fma.R;
import com.weldaza.fma.constants.ApplicationConstants;
import com.weldaza.fma.model.ClassData;
import com.weldaza.fma.model.ClassData.ClassRowState;
import com.weldaza.fma.model.ClassDescription;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.model.SessionType;
import com.weldaza.fma.model.Staff;
import com.weldaza.fma.util.ColorHelper;
import com.weldaza.fma.util.DateFormatHelper;
import com.weldaza.fma.util.StringUtil;
import com.weldaza.fma.views.widgets.StateDrawable;
import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ClassArrayAdapter extends SectionArrayAdapter<ClassData> {
	/**
	 * Its output is split on a space in bindView, so a 12-hour pattern yields an hour part and an
	 * AM/PM suffix.
	 */
	private final DateFormat formatter = DateFormatHelper.getSupportedTimeFormatter();

	private GymSettings gymSettings;
	private Filter filter;
	private List<Staff> staffFilter;
	private List<SessionType> sessionTypeFilter;
	private boolean isSubsInRed;

    public ClassArrayAdapter(Context context, List<ClassData> objects, GymSettings gymSettings, boolean isSubsInRed) {
        super(context, R.layout.appointment_header_row, android.R.id.text1, objects, new SectionArrayAdapter.Sectionizer<ClassData>() {
            // Every class on the same date gets the same uppercased label, which becomes the
            // header the class is grouped under.
            private DateFormat formatter = new SimpleDateFormat("EEEE / MMMM dd");

            @Override
            public String getSection(ClassData obj) {
                // A class with no start time is grouped under an empty section label.
                return obj.getStartDateTime() != null ? formatter.format(obj.getStartDateTime()).toUpperCase() : "";
            }
        });

		this.gymSettings = gymSettings;
        this.isSubsInRed = isSubsInRed;
	}

	@Override
	public int getItemViewType(int position) {
	    // Header rows keep the parent's type; item rows use the ordinal of their booking state,
	    // and a null item gives -1.
	    int viewType = super.getItemViewType(position);
	    
	    if (viewType != VIEW_TYPE_HEADER) {
	        ClassData data = (ClassData) getItem(position);
	        if (data == null) {
	            viewType = -1;
	        } else {
                // A null mobile-signup setting counts as false, as do null settings.
                viewType = data.getClassState(gymSettings != null && gymSettings.isAllowMobileSignup() != null && gymSettings.isAllowMobileSignup()).ordinal();
	        }
	    }
		return viewType;
	}

	@Override
	public int getViewTypeCount() {
	    //all but one of the super view types, plus one per row state
	    return (super.getViewTypeCount() - 1) + ClassRowState.values().length;
	}

	/**
	 * Applies the colours, icons and visibility for the row's state once, at view creation; later
	 * binds of the same view type share that state, so this styling stays valid.
	 */
	private void initRowItem(ClassHolder holder, int position) 
	{
		Context context = getContext();
		Resources res = context.getResources();
		ClassRowState state = ClassRowState.values()[getItemViewType(position)];
		ClassData data = (ClassData) getItem(position);
		// Capacity is shown only when the class has capacity data and the gym setting is not
		// explicitly FALSE. For example, with capacity data and a null setting, it is shown.
		boolean hideCapacityInfo = !(data.hasCapacityInfo() && !Boolean.FALSE.equals(gymSettings.isSpaceInClassAvailable()));

		//set all (visible) items to normal state
		holder.rowArrow.setVisibility(View.VISIBLE);
	    // In a right-to-left locale the arrow points left, toward the reading end of the row.
	    boolean isRTL = TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
		holder.rowArrow.setText(isRTL ? Iconify.IconValue.fa_chevron_left.formattedName() :
                Iconify.IconValue.fa_chevron_right.formattedName());
		holder.userStatusIcon.setVisibility(View.GONE);
		holder.classTotalBooked.setVisibility(hideCapacityInfo ? View.GONE : View.VISIBLE);
		// Defaults for CANCELED and NOT_AVAILABLE, whose case does not change the colours.
		int textColor = res.getColor(R.color.scheduleLabelNormal);
		int backgroundColor = res.getColor(R.color.scheduleBackgroundNormal);
			
		switch (state) {
		case AVAILABLE:
		case FULL:
		case HAS_WAITLIST: {
			/*
			 * the text color and background need to reset and the left icon needs to appear the same as the normal state
			 */
			textColor = res.getColor(R.color.scheduleLabelNormal);
			backgroundColor = res.getColor(R.color.scheduleBackgroundNormal);
			// The people icon is tinted per state to match the text: normal, pressed or disabled.
			StateDrawable bookedIconDrawable = new StateDrawable(new Drawable[]{res.getDrawable(R.drawable.cell_people)});
			bookedIconDrawable.setNormalColor(textColor);
			bookedIconDrawable.setPressedColor(res.getColor(R.color.scheduleLabelSelected));
			bookedIconDrawable.setDisabledColor(res.getColor(R.color.scheduleLabelUnavailable));
			holder.classTotalBooked.setCompoundDrawablesWithIntrinsicBounds(null, bookedIconDrawable, null, null);
		} break;
		case RESERVED: {
			textColor = res.getColor(R.color.scheduleLabelBooked);
			backgroundColor = res.getColor(R.color.scheduleBackgroundBooked);
			holder.classTotalBooked.setVisibility(View.GONE);
			holder.userStatusIcon.setVisibility(View.VISIBLE);
            // StateListDrawable uses the first entry that matches, so the pressed icon is added
            // before the enabled one or it would never show.
            StateListDrawable ssl = new StateListDrawable();
            ssl.addState(new int[]{ android.R.attr.state_pressed }, new IconDrawable(context, Iconify.IconValue.fa_check_circle_o)
                    .colorRes(R.color.scheduleLabelSelected).sizeDp(25));
            ssl.addState(new int[] { android.R.attr.state_enabled }, new IconDrawable(context, Iconify.IconValue.fa_check_circle_o)
                    .color(textColor).sizeDp(25));
            holder.userStatusIcon.setBackgroundDrawable(ssl);
		} break;
		case WAITLISTED: {
			textColor = res.getColor(R.color.scheduleLabelWaitlisted);
			backgroundColor = res.getColor(R.color.scheduleBackgroundWaitlisted);
			holder.classTotalBooked.setVisibility(View.GONE);
			holder.userStatusIcon.setVisibility(View.VISIBLE);
			StateDrawable statusIconDrawable = new StateDrawable(new Drawable[]{res.getDrawable(R.drawable.cell_waitlist)});
			statusIconDrawable.setNormalColor(textColor);
			statusIconDrawable.setPressedColor(res.getColor(R.color.scheduleLabelSelected));
			statusIconDrawable.setDisabledColor(res.getColor(R.color.scheduleLabelUnavailable));
			holder.userStatusIcon.setBackgroundDrawable(statusIconDrawable);
		} break;
		case CANCELED:
		case NOT_AVAILABLE:
			// These rows are also disabled in bindView, so their text takes the unavailable colour
			// from the ColorStateList below.
			holder.rowArrow.setVisibility(View.GONE);
			holder.classTotalBooked.setVisibility(View.GONE);
			break;
		case NOT_BOOKABLE:
			holder.classTotalBooked.setVisibility(View.GONE);
			textColor = res.getColor(R.color.scheduleLabelNormal);
			backgroundColor = res.getColor(R.color.scheduleBackgroundNormal);
			break;
		}

		//darken the border color
		int borderColor = ColorHelper.colorByDarkeningOrLighteningTo(backgroundColor, ApplicationConstants.CUSTOMIZATIONS_SCHEDULE_TIME_BOX_DARKENING * .8f);
		//slightly darken the background color
		int darkenBackgroundColor = ColorHelper.colorByDarkeningOrLighteningTo(backgroundColor, ApplicationConstants.CUSTOMIZATIONS_SCHEDULE_TIME_BOX_DARKENING);

		//set row color states
		setBackgroundColor(holder, backgroundColor);

		//set the border states
		holder.rowampm_border.setStroke( (int)res.getDimension(R.dimen.schedule_time_border_width), borderColor, 
				res.getDimension(R.dimen.schedule_time_border_dash_width), res.getDimension(R.dimen.schedule_time_border_dash_gap) );

		//set row background 
		holder.rowampm_background.setColor(darkenBackgroundColor);

		//set class text color states
		int[][] states = 
		{ 
				{-android.R.attr.state_enabled}, 
				{android.R.attr.state_pressed},
				{android.R.attr.state_enabled}, };

		// Entries are matched in order: disabled first, then pressed, then enabled. A disabled row
		// never shows the pressed colour.
		int[] colors = { res.getColor(R.color.scheduleLabelUnavailable), res.getColor(R.color.scheduleLabelSelected), textColor };
		ColorStateList textColors = new ColorStateList(states, colors);
		holder.classTotalBooked.setTextColor(textColors);
		holder.classInstructor.setTextColor(textColors);
		holder.className.setTextColor(textColors);
		holder.hour.setTextColor(textColors);
		holder.hourAMPM.setTextColor(textColors);
		holder.rowArrow.setTextColor(textColors);
		holder.userStatusIcon.setTextColor(textColors);
	}

	/**
	 * Must run before initRowItem, which reads the holder stored here as the view's tag.
	 */
	@SuppressWarnings("deprecation")
	@TargetApi(15)
	public void createHolder(View convertView) 
	{
		ClassHolder holder = new ClassHolder();
		Context context = getContext();
		Resources res = context.getResources();

		holder.hour = (TextView) convertView.findViewById(R.id.class_hour);
		holder.hourAMPM = (TextView) convertView.findViewById(R.id.class_ampm);
		holder.className = (TextView) convertView.findViewById(R.id.class_name);
		holder.classInstructor = (TextView) convertView.findViewById(R.id.class_instructor);
		holder.classTotalBooked = (TextView) convertView.findViewById(R.id.class_total_booked);    
		holder.userStatusIcon = (TextView) convertView.findViewById(R.id.user_status_icon);
		holder.rowArrow = (IconTextView) convertView.findViewById(R.id.row_arrow);

		holder.row = convertView.findViewById(R.id.class_row);
		View rowampm = convertView.findViewById(R.id.class_row_ampm);

		//class_row background
		StateListDrawable rowBgDrawableStateList = createStateDrawableColorBackground(res.getColor(R.color.scheduleBackgroundSelected), res.getColor(R.color.scheduleBackgroundNormal), res.getColor(R.color.scheduleBackgroundUnavailable));
		holder.row.setBackgroundDrawable(rowBgDrawableStateList);
		// setBackgroundDrawable applies the view's drawable state, so getCurrent returns the entry
		// for that state. It is mutated so that recolouring it in setBackgroundColor affects only
		// this row.
		holder.row_bg =(ColorDrawable) rowBgDrawableStateList.getCurrent().mutate();

		//left item background
		StateListDrawable leftBgDrawableStateList = (StateListDrawable) res.getDrawable(R.drawable.class_row_left_bg);
		rowampm.setBackgroundDrawable(leftBgDrawableStateList);
		// The state list is switched to pressed so that getCurrent returns the pressed layers for
		// styling; the original state is restored afterwards.
		int[] currentState = leftBgDrawableStateList.getState();
		leftBgDrawableStateList.setState(new int[] { android.R.attr.state_pressed });
		// Mutating keeps these colour changes from reaching other rows built from the same
		// drawable resource.
		LayerDrawable bgDrawable = (LayerDrawable) leftBgDrawableStateList.getCurrent().mutate();

		//selected state for left item bg
		GradientDrawable selectedBgBorder = (GradientDrawable)bgDrawable.findDrawableByLayerId(R.id.border).mutate();
		GradientDrawable selectedBg = (GradientDrawable)bgDrawable.findDrawableByLayerId(R.id.background).mutate();		
		int backgroundColor = res.getColor(R.color.scheduleBackgroundSelected);

		//darken the border color
		int borderColor = ColorHelper.colorByDarkeningOrLighteningTo(backgroundColor, ApplicationConstants.CUSTOMIZATIONS_SCHEDULE_TIME_BOX_DARKENING * .8f);
		//slightly darken the background color
		int darkenBackgroundColor = ColorHelper.colorByDarkeningOrLighteningTo(backgroundColor, ApplicationConstants.CUSTOMIZATIONS_SCHEDULE_TIME_BOX_DARKENING);
		//set the border states
		selectedBgBorder.setStroke( (int)res.getDimension(R.dimen.schedule_time_border_width), borderColor, 
				res.getDimension(R.dimen.schedule_time_border_dash_width), res.getDimension(R.dimen.schedule_time_border_dash_gap));

		//set row background 
		selectedBg.setColor(darkenBackgroundColor);

		// After the restore, the holder keeps the layers for the row's normal state, which
		// initRowItem and bindView recolour per state.
		leftBgDrawableStateList.setState(currentState);
		LayerDrawable rowampmBgDrawable = (LayerDrawable) leftBgDrawableStateList.getCurrent().mutate(); 
		holder.rowampm_border = (GradientDrawable)rowampmBgDrawable.findDrawableByLayerId(R.id.border);

		holder.rowampm_background = (GradientDrawable)rowampmBgDrawable.findDrawableByLayerId(R.id.background);

		//show instructor name in schedule
		if((gymSettings.isInstructorNameAvailable() != null && gymSettings.isInstructorNameAvailable()) || ApplicationConstants.CUSTOMIZATIONS_SHOW_SESSION_TYPE_NAME_IN_SCHEDULE) {
			holder.classInstructor.setVisibility(View.VISIBLE);
		} else {
			holder.classInstructor.setVisibility(View.INVISIBLE);
		}

		convertView.setTag(holder);
	} 

	/**
	 * Pressed, focused and selected come before enabled, so a highlight wins over the plain
	 * enabled colour on an enabled row.
	 */
	@SuppressWarnings("deprecation")
	private StateListDrawable createStateDrawableColorBackground(int pressedColor, int normalColor, int disabledColor) {
		StateListDrawable bgDrawableStateList = new StateListDrawable();
		bgDrawableStateList.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(pressedColor));
		bgDrawableStateList.addState(new int[] { android.R.attr.state_focused }, new ColorDrawable(pressedColor));
		bgDrawableStateList.addState(new int[] { android.R.attr.state_selected }, new ColorDrawable(pressedColor));
		bgDrawableStateList.addState(new int[] { android.R.attr.state_enabled }, new ColorDrawable(normalColor));
		bgDrawableStateList.addState(new int[] { -android.R.attr.state_enabled }, new ColorDrawable(disabledColor));

		return bgDrawableStateList;
	}

	private void setBackgroundColor(ClassHolder holder, int backgroundColor) {
		holder.row_bg.setColor(backgroundColor);
	}

	/**
	 * Runs on every bind, including for recycled views, so every field that varies per item is set
	 * or reset here.
	 */
	public void bindView(int position, View convertView, ViewGroup parent) 
	{
		Context context = getContext();
		ClassHolder holder = (ClassHolder) convertView.getTag();
		ClassData item = (ClassData) getItem(position);
		boolean classCanceled;
		ClassRowState state = ClassRowState.values()[getItemViewType(position)];

		// Cleared because only WAITLISTED rows set this text below.
		holder.userStatusIcon.setText("");
		classCanceled = (state == ClassRowState.CANCELED);

		// AVAILABLE and HAS_WAITLIST rows get the normal row colour and time-box colours again,
		// recomputed with the same darkening as in initRowItem.
		if(state == ClassRowState.HAS_WAITLIST || state == ClassRowState.AVAILABLE) {
			Resources res = context.getResources();
			int backgroundColor = ContextCompat.getColor(context, R.color.scheduleBackgroundNormal);

			//darken the border color
			int borderColor = ColorHelper.colorByDarkeningOrLighteningTo(backgroundColor, ApplicationConstants.CUSTOMIZATIONS_SCHEDULE_TIME_BOX_DARKENING * .8f);
			//slightly darken the background color
			int darkenBackgroundColor = ColorHelper.colorByDarkeningOrLighteningTo(backgroundColor, ApplicationConstants.CUSTOMIZATIONS_SCHEDULE_TIME_BOX_DARKENING);

			setBackgroundColor(holder, backgroundColor);

			//set the border states
			holder.rowampm_border.setStroke( (int)res.getDimension(R.dimen.schedule_time_border_width), borderColor, 
					res.getDimension(R.dimen.schedule_time_border_dash_width), res.getDimension(R.dimen.schedule_time_border_dash_gap) );

			//set row background 
			holder.rowampm_background.setColor(darkenBackgroundColor);
		}

		//is the row enabled
		holder.row.setEnabled(isRowEnabled(item));

		//start time
		String time =  formatter.format(item.getStartDateTime());
		// For example, "9:30 AM" splits into "9:30" and "AM", so the suffix is shown. A 24-hour
		// "21:30" gives one part, and the suffix view is hidden.
		String[] time_ampm = time.split(" ");
		boolean hasAMPM = time_ampm.length > 1;

		// A class whose start equals its end has no real time, so the TBD text replaces the hour
		// and the suffix is hidden.
		if (item.getStartDateTime().equals(item.getEndDateTime())) {
			time_ampm[0] = context.getString(R.string.enrollment_time_tbd);
			hasAMPM = false;
		}

		holder.hourAMPM.setVisibility(hasAMPM ? View.VISIBLE : View.GONE);
		holder.hourAMPM.setText(hasAMPM ? time_ampm[1] : "");
		holder.hour.setText(time_ampm[0]);

		//class name
		ClassDescription desc = item.getClassDescription();
		if(desc != null) {
			// The name is parsed as HTML so that entities and simple markup in it render. Without
			// a description, the recycled view keeps its old name text.
			holder.className.setText(Html.fromHtml(desc.getName()));
		}

		//class instructor
		List<String> classInstructor = new ArrayList<String>();

		// Cancelled and full messages take the place of the staff name.
		if(classCanceled) {
			classInstructor.add(convertView.getContext().getString(R.string.class_cancelled));
		} else if(state.equals(ClassRowState.FULL)) {
			classInstructor.add(convertView.getContext().getString(R.string.class_full));
		} else if(gymSettings.isInstructorNameAvailable() != null && gymSettings.isInstructorNameAvailable()) {
			String staffText = "";
			Staff staff = item.getStaff();

			// With red substitutes turned on, substitute classes show the substitute label. The
			// red text only appears on bookable rows (AVAILABLE or HAS_WAITLIST).
			if(item.getSubstitute() && isSubsInRed) {
				staffText = context.getString(R.string.staff_substitute, staff != null ? Html.fromHtml(staff.getName()) : "");
				if(state == ClassRowState.AVAILABLE || state == ClassRowState.HAS_WAITLIST) {
					holder.classInstructor.setTextColor(Color.RED);
				}
			} else {
				if(staff != null) {
					staffText = Html.fromHtml(staff.getName()).toString();
				}
				// Restores the hour's colour list, undoing red left on a recycled view by an
				// earlier substitute.
				holder.classInstructor.setTextColor(holder.hour.getTextColors());
			}
			classInstructor.add(staffText);
		}

		if(ApplicationConstants.CUSTOMIZATIONS_SHOW_SESSION_TYPE_NAME_IN_SCHEDULE && desc != null) {
			classInstructor.add(desc.getSessionType().getName());
		}

		// For example, a staff name plus a session type name is shown as "staff | session type".
		// If the list is empty, the text from the previous bind is left.
		if(classInstructor.size() > 1) {
			//two or more strings to show
			String[] stringArray = new String[classInstructor.size()];
			holder.classInstructor.setText(StringUtil.join(classInstructor.toArray(stringArray), " | "));
		} else if(classInstructor.size() == 1) {
			holder.classInstructor.setText(classInstructor.get(0));
		}

		if(state == ClassRowState.WAITLISTED) {
			// Shows the user's place in the waitlist, for example "#3".
			holder.userStatusIcon.setText(String.format("#%1$s", item.getWaitlistEntry().getPosition()));
		}

		if(state == ClassRowState.AVAILABLE || state == ClassRowState.FULL || state == ClassRowState.HAS_WAITLIST) {
			// The same rule as in initRowItem, applied again for each item in the states that show
			// capacity.
			boolean hideCapacityInfo = !(item.hasCapacityInfo() && !Boolean.FALSE.equals(gymSettings.isSpaceInClassAvailable()));
			holder.classTotalBooked.setVisibility(hideCapacityInfo ? View.GONE : View.VISIBLE);
		}

		if(holder.classTotalBooked.getVisibility() == View.VISIBLE && item.hasCapacityInfo()) {
			int capacity = item.getMaxCapacity();
			int totalBooked = item.getTotalBooked();
			int leftSpace = capacity - totalBooked;
			boolean isWaitlistAvailable = item.getIsWaitlistAvailable() != null && Boolean.TRUE.equals(item.getIsWaitlistAvailable());
            // For example, capacity 20 with 15 booked leaves 5, so the text shows 15 of 20. With
            // 20 booked, 0 is left, and the text shows the waitlist message if a waitlist is open,
            // otherwise full.
            holder.classTotalBooked.setText(leftSpace > 0 ? context.getString(R.string.class_space_left, totalBooked, capacity) : isWaitlistAvailable ? context.getString(R.string.class_wait_list) : context.getString(R.string.class_full));
		}
	}

	/**
	 * Returns the index of the first class row that is not a header, not a null item and not
	 * NOT_AVAILABLE. Cancelled rows count. If there is no such row, it returns getCount().
	 */
	public int getFirstActiveItemPosition() {
		int i = 0;
		while (i < getCount()) {
			int viewType = getItemViewType(i);
			if (viewType != VIEW_TYPE_HEADER && viewType != -1 && getItemViewType(i) != ClassRowState.NOT_AVAILABLE.ordinal()) {
				break;
			}
			i++;
		}
		return i;
	}

	private boolean isRowEnabled(ClassData data) {
		boolean enabled = true;

		// The state is taken here without the mobile-signup flag that getItemViewType passes.
		ClassRowState state = data.getClassState();

		boolean canceled = state == ClassRowState.CANCELED;
		boolean noInformation = state == ClassRowState.NOT_AVAILABLE;

		// Only cancelled and no-information classes are disabled; every other state stays
		// tappable.
		if(canceled || noInformation) {
			enabled = false;
		}

		return enabled;
	}

	/**
	 * Holds each row's views and the mutable drawables, kept as the view's tag so binding doesn't
	 * look them up again.
	 */
	private class ClassHolder
	{
		TextView hour;
		TextView hourAMPM;
		TextView className;
		TextView classInstructor;
		TextView classTotalBooked;
		TextView userStatusIcon;
		IconTextView rowArrow;
		View row;
		ColorDrawable row_bg;
		GradientDrawable rowampm_border;
		GradientDrawable rowampm_background;
	}

	/**
	 * Stores the selections and starts a filter pass with an empty constraint. Android's Filter
	 * runs performFiltering on a worker thread and publishResults on the UI thread, so these
	 * fields are read off the UI thread.
	 */
	public void filter(List<Staff> staffSet, List<SessionType> sessionTypeSet) {
		staffFilter = staffSet;
		sessionTypeFilter = sessionTypeSet;

		getFilter().filter("");
	}

	@Override
	public Filter getFilter() {
	    // A new Filter is built on every call and stored in the field. It ignores its constraint
	    // and works only from the staff and session type fields.
	    filter = new Filter() {

	        @Override
	        protected FilterResults performFiltering(CharSequence constraint) {
	            filterItems();
	            return new FilterResults();
	        }

	        @Override
	        protected void publishResults(CharSequence constraint, FilterResults results) {
	            notifyDataSetChanged();
	        }
	    };
	    return filter;
	}
	
    /**
     * Only resets the fields; it neither runs a filter pass nor notifies the list.
     */
    public void clearFilter() {
        filter = null;
        staffFilter = null;
        sessionTypeFilter = null;
    }

    @Override
    protected ArrayList<ClassData> filteredItems(ArrayList<ClassData> originalItems) {
        ArrayList<ClassData> filteredItems = new ArrayList<ClassData>();

        for(ClassData item : originalItems) {
            // A null or empty list means that criterion is not applied.
            boolean hasStaffFilter = staffFilter != null && staffFilter.size() > 0;
            boolean hasSessionTypeFilter = sessionTypeFilter != null && sessionTypeFilter.size() > 0;

            boolean addItem = !hasStaffFilter && !hasSessionTypeFilter;
            boolean isInStaffFilter = false;
            boolean isInSessionTypeFilter = false;

            if(hasStaffFilter) {
                Staff itemStaff = item.getStaff();
                if(itemStaff != null) {
                    for(Staff staff : staffFilter) {
                        // Staff are matched by id; an item with no staff never matches a staff
                        // filter.
                        if(itemStaff.getId() == staff.getId()){
                            isInStaffFilter = true;
                            break;
                        }
                    }
                }
            }
            // Items without a class description never match a session type filter.
            if(hasSessionTypeFilter && item.getClassDescription() != null) {
                SessionType sessionType =  item.getClassDescription().getSessionType();
                for(SessionType st : sessionTypeFilter) {
                    if(st.getId() == sessionType.getId()){
                        isInSessionTypeFilter = true;
                        break;
                    }
                }
            }

            // An item passes the active criteria together: with no filters, everything is kept;
            // with one filter, it must match that one; with both, it must match both. For example,
            // a staff filter of id 4 and a session filter of id 7 drop a class with staff 4 and
            // session type 2.
            addItem = addItem || (isInStaffFilter && !hasSessionTypeFilter) || (isInSessionTypeFilter && !hasStaffFilter) || (isInSessionTypeFilter && isInStaffFilter);

            if(addItem){
                filteredItems.add(item);
            }
        }

        return filteredItems;
    }

    @Override
    protected int getItemResource(int position) {
        // Every class row, whatever its state, uses the same layout; states differ only in
        // styling.
        return R.layout.class_row;
    }

    @Override
    protected void createItemViewHolder(int position, View convertView) {
        // The order matters: createHolder sets the tag that initRowItem reads back.
        createHolder(convertView);
        initRowItem((ClassHolder) convertView.getTag(), position);

    }

    @Override
    protected void bindItemView(int position, View convertView, ViewGroup parent, int viewType) {
        bindView(position, convertView, parent);

    }

    @Override
    protected CharSequence getEmptySectionText() {
        // Shown in place of rows for a section that has no classes.
        return getContext().getString(R.string.no_classes);
    }
}
