/*
 * Shows a two-wheel dialog, one wheel of kinds and one of amounts loaded from string-array
 * resources, and on OK hands the two selected strings to a listener. The wheel positions live in
 * fields updated by the wheel listeners. onSaveInstanceState writes the positions and both arrays
 * to the Bundle, and onCreateDialog reads them back before binding the wheels, so a recreated
 * dialog reopens with the same selection.
 */
package com.weldaza.fma.views.fragments.dialogs;

import android.app.Dialog;
import android.app.EngageDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.weldaza.fma.R;
import com.weldaza.fma.util.DialogHelper;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

/**
 * Provides a dialog for selecting complex amounts, such as <code>Every 2 months</code> or an array of this type, each iterable by two factors.
 */
public class EveryMonthWeekWheelDialogFragment extends DialogFragment {
    
    /**
     * Called on OK with the types wheel and the selected kind and amount strings.
     */
    public static interface OnEveryMonthWeekValueWheelChangedListener {
        public void onSingleValueChanged(WheelView view, String kind, String value);
    }
    
    /**
     * Bundle keys for the saved positions and arrays, prefixed with the class name.
     */
    private static final String SAVED_INSTANCE_POSITION_KIND		= "EveryMonthWeekWheelDialogFragment.SAVED_INSTANCE_POSITION_KIND";
    private static final String SAVED_INSTANCE_POSITION_VALUE		= "EveryMonthWeekWheelDialogFragment.SAVED_INSTANCE_POSITION_VALUE";
    private static final String SAVED_INSTANCE_KINDS				= "EveryMonthWeekWheelDialogFragment.SAVED_INSTANCE_KINDS";
    private static final String SAVED_INSTANCE_VALUES				= "EveryMonthWeekWheelDialogFragment.SAVED_INSTANCE_VALUES";

	private String[] everyTypeItems;
	private String[] everyAmountItems;
    /**
     * Indexes into everyTypeItems and everyAmountItems; both start at 0, the first item of each
     * wheel.
     */
    private int positionKind;
    private int positionValue;
	private OnEveryMonthWeekValueWheelChangedListener valueChangeListener;

	public static EveryMonthWeekWheelDialogFragment newInstance(int title, 
			OnEveryMonthWeekValueWheelChangedListener listener) {

		EveryMonthWeekWheelDialogFragment frag = new EveryMonthWeekWheelDialogFragment();
		Bundle args = new Bundle();

		// The listener is held in a field, not in the arguments Bundle.
		frag.valueChangeListener = listener;
		args.putInt("title", title);
		frag.setArguments(args);
		return frag;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
        Resources res = getResources();
        // Loaded here, before onCreateDialog, which may replace them with saved copies.
        everyTypeItems = res.getStringArray(R.array.every_types);
        everyAmountItems = res.getStringArray(R.array.every_amount);
	}

    /* (non-Javadoc)
     * @see android.support.v4.app.DialogFragment#onCreateDialog(android.os.Bundle)
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        EngageDialog.Builder builder = DialogHelper.getDialogBuilder(getActivity());
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.every_month_week_picker, (ViewGroup) getView(), false);
		
		// Each value is restored only when its key is present, so a missing key keeps the value
		// from onCreate or the field default.
		if (savedInstanceState != null) {
		    if (savedInstanceState.containsKey(SAVED_INSTANCE_POSITION_KIND)) {
		        positionKind = savedInstanceState.getInt(SAVED_INSTANCE_POSITION_KIND);
		    }
		    if (savedInstanceState.containsKey(SAVED_INSTANCE_POSITION_VALUE)) {
                positionValue = savedInstanceState.getInt(SAVED_INSTANCE_POSITION_VALUE);
            }
		    if (savedInstanceState.containsKey(SAVED_INSTANCE_KINDS)) {
		        everyTypeItems = savedInstanceState.getStringArray(SAVED_INSTANCE_KINDS);
		    }
		    if (savedInstanceState.containsKey(SAVED_INSTANCE_VALUES)) {
		        everyAmountItems = savedInstanceState.getStringArray(SAVED_INSTANCE_VALUES);
		    }
		}

		final WheelView typesWheel = (WheelView) v.findViewById(R.id.wheel);
		// An adapter is set only when the wheel has none.
		if (typesWheel.getViewAdapter() == null) {
			typesWheel.setViewAdapter(new ArrayWheelAdapter<String>(getActivity(), everyTypeItems));
		}
        // Moves the wheel to the saved or default position before its listener is attached, so
        // this initial set does not pass through the listener.
        typesWheel.setCurrentItem(positionKind);
		typesWheel.addChangingListener(new OnWheelChangedListener() {
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                positionKind = newValue;
            }
        });

		final WheelView valuesWheel = (WheelView) v.findViewById(R.id.wheel2);
		if (valuesWheel.getViewAdapter() == null) {
			valuesWheel.setViewAdapter(new ArrayWheelAdapter<String>(getActivity(), everyAmountItems));
		}
        valuesWheel.setCurrentItem(positionValue);
		valuesWheel.addChangingListener(new OnWheelChangedListener() {
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                positionValue = newValue;
            }
        });
		// Needs arguments carrying a title, as newInstance sets; a fragment built without
		// arguments fails here.
		builder.setTitle(getArguments().getInt("title"));
		builder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_NEUTRAL) {
                    if (valueChangeListener != null) {
                		// The strings are looked up by position when OK is pressed, so the chosen
                		// text comes from the current arrays.
                		valueChangeListener.onSingleValueChanged(typesWheel, everyTypeItems[positionKind], everyAmountItems[positionValue]);
                    }
                }
            }
        });
		builder.setView(v);

		return builder.create();
    }
    
    /* (non-Javadoc)
     * @see android.support.v4.app.DialogFragment#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // Saving the arrays along with the positions keeps each index paired with the array it
        // points into.
        outState.putInt(SAVED_INSTANCE_POSITION_KIND, positionKind);
        outState.putInt(SAVED_INSTANCE_POSITION_VALUE, positionValue);
        outState.putStringArray(SAVED_INSTANCE_KINDS, everyTypeItems);
        outState.putStringArray(SAVED_INSTANCE_VALUES, everyAmountItems);
    }
}
