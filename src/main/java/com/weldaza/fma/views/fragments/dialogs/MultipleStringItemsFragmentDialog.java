package com.weldaza.fma.views.fragments.dialogs;

import android.app.Dialog;
import android.app.EngageDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.weldaza.fma.util.DialogHelper;

/**
 * Dialog for ticking any of a list of strings (e.g. days of the week). OK hands all the strings
 * and their ticks to the listener and keeps the ticks for the next opening; cancel drops the
 * changes.
 */
public class MultipleStringItemsFragmentDialog extends DialogFragment {

    /**
     * Receives the strings and, index by index, whether each is ticked, when OK is pressed.
     */
    public interface OnMultipleStringItemsFragmentDialogListener {
        void onPositiveClickFragmentDialog(String[] dialogItemsStrings, boolean[] selected);
    }

    private static final String ARG_TITLE = "title";
    private static final String ARG_ITEMS = "items";
    private static final String ARG_SELECTED = "selected";
    private static final String SAVED_INSTANCE_CHECKED = "MultipleStringItemsFragmentDialog.SAVED_INSTANCE_CHECKED";

    /** Ticks as last confirmed with OK. */
    private boolean[] selected;
    /** Ticks while the dialog is open. */
    private boolean[] checked;
    /** Held in a field, not in the arguments, so it is lost if the fragment is recreated. */
    private OnMultipleStringItemsFragmentDialogListener listener;

    public static MultipleStringItemsFragmentDialog newInstance(int title, String[] items, boolean[] selected,
                                                                OnMultipleStringItemsFragmentDialogListener listener) {
        MultipleStringItemsFragmentDialog frag = new MultipleStringItemsFragmentDialog();
        Bundle args = new Bundle();
        args.putInt(ARG_TITLE, title);
        args.putStringArray(ARG_ITEMS, items);
        args.putBooleanArray(ARG_SELECTED, selected);
        frag.setArguments(args);
        frag.listener = listener;
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        final String[] items = args.getStringArray(ARG_ITEMS);
        // Filled only the first time, so the same fragment reopened keeps the ticks last confirmed
        // with OK rather than the ones it was created with.
        if (selected == null) {
            boolean[] given = args.getBooleanArray(ARG_SELECTED);
            // Cloned so ticking never writes into the array held in the arguments; without one,
            // nothing is ticked. A given array must be as long as items.
            selected = given != null ? given.clone() : new boolean[items.length];
        }
        // Ticks saved while the dialog was open win over the confirmed ones.
        checked = savedInstanceState != null && savedInstanceState.containsKey(SAVED_INSTANCE_CHECKED)
                ? savedInstanceState.getBooleanArray(SAVED_INSTANCE_CHECKED) : selected.clone();

        EngageDialog.Builder builder = DialogHelper.getDialogBuilder(getActivity());
        builder.setTitle(args.getInt(ARG_TITLE));
        builder.setMultiChoiceItems(items, checked, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                // which indexes both items and checked, so the two have the same length.
                checked[which] = isChecked;
            }
        });
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                selected = checked.clone();
                if (listener != null) {
                    // The listener gets a copy, so changing it does not alter the ticks kept for
                    // the next opening.
                    listener.onPositiveClickFragmentDialog(items, selected.clone());
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (checked != null) {
            // The ticks are saved as they stand, before any OK.
            outState.putBooleanArray(SAVED_INSTANCE_CHECKED, checked);
        }
    }
}
