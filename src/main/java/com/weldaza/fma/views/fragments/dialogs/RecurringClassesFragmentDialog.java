/*
 * Lists the outcome of booking each class in a dialog. newInstance puts the title and the class
 * list in the arguments and keeps both listeners in fields. onCreateDialog inflates one row per
 * ClassData into the layout's container, setting name, date and a coloured status, and notes
 * whether any class was booked. That flag and the gym's settings decide whether the
 * add-to-calendar button is offered next to the OK button.
 */
package com.weldaza.fma.views.fragments.dialogs;

import android.app.Dialog;
import android.app.EngageDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weldaza.fma.R;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.model.ClassData;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.util.DialogHelper;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Summary of a (recurring) booking: each class with its date and either "booked" or the messages
 * of why it was not. When some class was booked, and the gym allows it, the positive button offers
 * to add the booked classes to the calendar; OK closes. Both go to the caller's click listener;
 * the share button goes to the share listener.
 */
public class RecurringClassesFragmentDialog extends DialogFragment {

    private static final String ARG_TITLE = "title";
    private static final String ARG_CLASSES = "classes";

    /** Held in fields, not in the arguments, so they are lost if the fragment is recreated. */
    private DialogInterface.OnClickListener clickListener;
    private EngageDialog.OnShareButtonClickListener shareButtonListener;

    public static RecurringClassesFragmentDialog newInstance(int title, ArrayList<ClassData> classes,
                                                             DialogInterface.OnClickListener clickListener,
                                                             EngageDialog.OnShareButtonClickListener shareButtonListener) {
        RecurringClassesFragmentDialog frag = new RecurringClassesFragmentDialog();
        Bundle args = new Bundle();
        args.putInt(ARG_TITLE, title);
        // The class list is held in the arguments, so unlike the listeners it is still there after
        // the fragment is recreated.
        args.putSerializable(ARG_CLASSES, classes);
        frag.setArguments(args);
        frag.clickListener = clickListener;
        frag.shareButtonListener = shareButtonListener;
        return frag;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getActivity();
        Bundle args = getArguments();
        // The cast matches what newInstance stored under ARG_CLASSES.
        List<ClassData> classes = (List<ClassData>) args.getSerializable(ARG_CLASSES);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.dialog_recurring_classes, (ViewGroup) getView(), false);
        // Rows are added straight to this container rather than through an adapter, so every class
        // gets its own view at once.
        ViewGroup classList = (ViewGroup) v.findViewById(R.id.recurring_classes_list);

        // Dates are formatted in the device's default locale and time zone, with a medium date
        // part and a short time part.
        DateFormat dateFormatter = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
        boolean anyBooked = false;
        for (ClassData classData : classes) {
            // classList is given only for layout parameters; the row is attached at the end of the
            // loop.
            View row = inflater.inflate(R.layout.row_recurring_class, classList, false);
            TextView name = (TextView) row.findViewById(R.id.recurring_class_name);
            TextView date = (TextView) row.findViewById(R.id.recurring_class_date);
            TextView status = (TextView) row.findViewById(R.id.recurring_class_status);

            // A class with no description or no name keeps the layout's default text in that row.
            if (classData.getClassDescription() != null && classData.getClassDescription().getName() != null) {
                name.setText(Html.fromHtml(classData.getClassDescription().getName()));
            }
            if (classData.getStartDateTime() != null) {
                date.setText(dateFormatter.format(classData.getStartDateTime()));
            }
            // A class without messages was booked.
            List<String> messages = classData.getMergedMessages();
            // For example, with three classes of which two have messages, the third marks
            // anyBooked true, so the calendar button can appear.
            if (messages.isEmpty()) {
                anyBooked = true;
                status.setText(R.string.views_recurring_class_booked);
                status.setTextColor(ContextCompat.getColor(context, R.color.successAction));
            } else {
                // Each message goes on its own line of the status text.
                status.setText(TextUtils.join("\n", messages));
                status.setTextColor(ContextCompat.getColor(context, R.color.cancelAction));
            }
            classList.addView(row);
        }

        EngageDialog.Builder builder = DialogHelper.getDialogBuilder(context);
        builder.setTitle(args.getInt(ARG_TITLE));
        builder.setView(v);
        builder.setShareButtonListener(shareButtonListener);
        // If no class was booked, or the gym turns the feature off, only the OK button is offered.
        if (anyBooked && !isAddToCalendarDisabled(context)) {
            builder.setPositiveButton(R.string.views_recurring_add_to_calendar, clickListener);
        }
        // OK is always added so the dialog can be closed; it shares the click listener with the
        // calendar button.
        builder.setNeutralButton(android.R.string.ok, clickListener);
        return builder.create();
    }

    private static boolean isAddToCalendarDisabled(Context context) {
        CredentialsManager credentialsManager = CredentialsManager.getInstance(context);
        // A missing gym info or settings object counts as not disabled.
        GymSettings settings = credentialsManager.getGymInfo() != null ? credentialsManager.getGymInfo().getSettings() : null;
        // Boolean.TRUE.equals treats a null setting as false, so the calendar button then stays
        // available.
        return settings != null && Boolean.TRUE.equals(settings.getDisableAddToCalendar());
    }
}
