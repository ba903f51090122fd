/*
 * Shows a list of strings on a wheel in a dialog and, when OK is pressed, gives the listener the
 * string at the wheel's position and that position. newInstance puts the title and a copy of the
 * items into the arguments, and the listener into a field. onCreateDialog rebuilds the items from
 * the arguments and restores the position from the saved state. A changing listener keeps position
 * in step with the wheel, so the OK handler and onSaveInstanceState both read the latest index.
 */
package com.weldaza.fma.views.fragments.dialogs;

import android.app.Dialog;
import android.app.EngageDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.weldaza.fma.R;
import com.weldaza.fma.util.DialogHelper;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

/**
 * Dialog for choosing one value on a wheel, e.g. an appointment's start time. OK hands the chosen
 * value and its position to the listener.
 */
public class SimpleWheelDialogFragment extends DialogFragment {

    /**
     * Receives the chosen value and its position in the list when OK is pressed.
     */
    public interface OnSimpleValueWheelChangedListener {
        void onSingleValueChanged(WheelView view, String value, int position);
    }

    private static final String ARG_TITLE = "title";
    private static final String ARG_ITEMS = "items";
    /**
     * Key for the saved position. The class-name prefix keeps it from clashing with other keys
     * that super.onSaveInstanceState writes into the same bundle.
     */
    private static final String SAVED_INSTANCE_POSITION = "SimpleWheelDialogFragment.SAVED_INSTANCE_POSITION";

    /**
     * Filled from the arguments in onCreateDialog rather than in newInstance, so it is present
     * again after recreation, when only the arguments and saved state survive.
     */
    private String[] items;
    /**
     * Index of the wheel's current item. It starts at 0, so a new dialog preselects the first
     * item.
     */
    private int position;
    /** Held in a field, not in the arguments, so it is lost if the fragment is recreated. */
    private OnSimpleValueWheelChangedListener valueChangeListener;

    /**
     * The title is a string resource id, later passed to setTitle. The items are copied, so later
     * changes to the caller's list do not reach the dialog, and a null list throws
     * NullPointerException in the ArrayList constructor.
     */
    public static SimpleWheelDialogFragment newInstance(int title, List<String> items,
                                                        OnSimpleValueWheelChangedListener listener) {
        SimpleWheelDialogFragment frag = new SimpleWheelDialogFragment();
        Bundle args = new Bundle();
        frag.valueChangeListener = listener;
        args.putInt(ARG_TITLE, title);
        // putStringArrayList takes an ArrayList, which is one more reason for the copy.
        args.putStringArrayList(ARG_ITEMS, new ArrayList<String>(items));
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        EngageDialog.Builder builder = DialogHelper.getDialogBuilder(getActivity());
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.dialog_simple_wheel, (ViewGroup) getView(), false);

        Bundle args = getArguments();
        List<String> itemList = args.getStringArrayList(ARG_ITEMS);
        // The wheel adapter takes an array. The array is rebuilt from the arguments on every call.
        items = itemList.toArray(new String[itemList.size()]);
        if (savedInstanceState != null) {
            // The current value is the fallback, so a bundle without the key leaves position as it
            // is.
            position = savedInstanceState.getInt(SAVED_INSTANCE_POSITION, position);
        }

        final WheelView wheel = (WheelView) v.findViewById(R.id.simple_wheel);
        wheel.setViewAdapter(new ArrayWheelAdapter<String>(getActivity(), items));
        // Shows the restored or default position before the user can turn the wheel.
        wheel.setCurrentItem(position);
        wheel.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                // Without this update, OK and onSaveInstanceState would see the starting index
                // instead of the user's choice.
                position = newValue;
            }
        });

        builder.setTitle(args.getInt(ARG_TITLE));
        builder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // An empty list has nothing to choose.
                if (valueChangeListener != null && position < items.length) {
                    // For items ["9:00", "9:30", "10:00"] with the wheel on index 2, the listener
                    // receives "10:00" and 2.
                    valueChangeListener.onSingleValueChanged(wheel, items[position], position);
                }
            }
        });
        builder.setView(v);
        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreateDialog after recreation, so the wheel reopens on the same item.
        outState.putInt(SAVED_INSTANCE_POSITION, position);
    }
}
