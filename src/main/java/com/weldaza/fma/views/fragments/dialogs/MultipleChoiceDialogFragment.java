/*
 * Shows a list of NameableInterface items in a dialog where the user checks one or several of
 * them, then hands the checked ones to a listener when OK is pressed. newInstance puts the title,
 * the item lists and the choice mode into the fragment arguments and keeps the listener in a
 * field. onCreateDialog reads these back, builds the ListView with a custom row adapter, restores
 * the initial checks, and wires up an all-items checkbox and its label. The ListView's checked
 * positions hold the live selection, and getSelectedItems reads them at OK time.
 */
package com.weldaza.fma.views.fragments.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.EngageDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.weldaza.fma.R;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.views.layouts.CheckableRelativeLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A class to display a list of items in a dialog
 */
public class MultipleChoiceDialogFragment<T extends MultipleChoiceDialogFragment.NameableInterface> extends DialogFragment {
    /**
     * Argument keys. The lists are cast to Serializable in newInstance, so the List objects passed
     * in must implement it or that cast throws ClassCastException.
     */
    private static final String KEY_ITEMS = "key_items";
    private static final String KEY_SELECTED_ITEMS = "key_selected_items";
    private static final String KEY_TITLE = "key_title";
    private static final String KEY_CHOICE_MODE = "key_choice_mode";

    private CheckBox allItemsCheckbox;
    private ListView itemListView;
    private TextView allItemsLabel;
    private View topDivider;
    /**
     * The full list shown in the dialog. After a successful OK, this field is reassigned to the
     * checked subset before the listener runs.
     */
    private ArrayList<T> items;
    /**
     * Items to check when the dialog opens; only read while the initial checks are set up.
     */
    private ArrayList<T> selectedItems;
    private ArrayAdapter<T> adapter;
    /**
     * ListView.CHOICE_MODE_SINGLE or CHOICE_MODE_MULTIPLE. It decides between radio rows and
     * checkbox rows, hides the all-items controls in single mode and picks the warning text.
     */
    private int choiceMode;
    /**
     * Set only by newInstance and not kept in the arguments. It may be null, in which case a
     * successful OK just dismisses.
     */
    private OnDialogItemSelectedListener<T> onSuccessCallback;

    public interface OnDialogItemSelectedListener<T> {
        void onDialogItemsSelected(List<T> items);
    }

    /**
     * Supplies each row's text, which the adapter renders through Html.fromHtml, so names may
     * contain simple markup.
     */
    public interface NameableInterface {
        String getName();
    }

    /**
     * Create a new MultipleChoiceDialogFragment.
     * @param title the title to display
     * @param items the list of items to display
     * @param selectedItems the list of previously selected items (to start with)
     * @param choiceMode the choice mode for the list view. Should be ListView.CHOICE_MODE_SINGLE or ListView.CHOICE_MODE_MULTIPLE
     * @param onSuccessCallback the callback/handler to receive the selected items
     * @return a new instance
     */
    public static MultipleChoiceDialogFragment newInstance(
            String title, List<?> items, List<?> selectedItems, int choiceMode,
            OnDialogItemSelectedListener onSuccessCallback) {
        MultipleChoiceDialogFragment dialogFragment = new MultipleChoiceDialogFragment<>();
        dialogFragment.onSuccessCallback = onSuccessCallback;
        Bundle args = new Bundle();
        args.putString(KEY_TITLE, title);
        args.putSerializable(KEY_ITEMS, (Serializable) items);
        args.putSerializable(KEY_SELECTED_ITEMS, (Serializable) selectedItems);
        args.putInt(KEY_CHOICE_MODE, choiceMode);
        dialogFragment.setArguments(args);
        return dialogFragment;
    }

    @SuppressLint("InflateParams")
    @SuppressWarnings("unchecked")
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        setStyle(STYLE_NO_TITLE, R.style.FMAAlertDialogTheme);

        EngageDialog.Builder builder = DialogHelper.getDialogBuilder(getActivity());
        Bundle bundle = getArguments();

        if (bundle != null) {
            // The items are copied into a new ArrayList, so later reassignment of the field does
            // not touch the list held in the arguments. A missing list gives an empty one.
            List<T> items = (List<T>) bundle.getSerializable(KEY_ITEMS);
            this.items = new ArrayList<T>();

            if (items != null) {
                this.items.addAll(items);
            }

            List<T> selectedItems = (List<T>) bundle.getSerializable(KEY_SELECTED_ITEMS);
            if (selectedItems != null) {
                this.selectedItems = new ArrayList<T>(selectedItems);
            }

            choiceMode = bundle.getInt(KEY_CHOICE_MODE);

            if (this.items == null) {
                throw new IllegalArgumentException("A list must be provided");
            }
            // No preselection, or an empty one, means every item starts checked. For example,
            // items [A, B, C] with no selection give selectedItems [A, B, C].
            if (selectedItems == null || selectedItems.size() == 0)  {
                this.selectedItems = new ArrayList<T>(this.items); //preselect everything
                Collections.copy(this.selectedItems, this.items);
            }
        }

        builder.setTitle(bundle.getString(KEY_TITLE));
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The checked items are re-read from the ListView at click time. If at least one
                // is checked, they replace items, go to the listener in list order, and the dialog
                // is dismissed.
                if (getSelectedItems().size() > 0) {
                    items = getSelectedItems();
                    if (onSuccessCallback != null) {
                        onSuccessCallback.onDialogItemsSelected(items);
                    }
                    dismiss();
                }
                else {
                    //if there are items to choose from, one must be chosen before proceeding
                    if (items == null || items.isEmpty()) {
                        dismiss(); //don't show any message
                    } else {
                        // With items available but none checked, dismiss is not called. Instead a
                        // centred toast is shown, worded for a multiple or a single choice.
                        if (choiceMode == ListView.CHOICE_MODE_MULTIPLE) {
                            //print warning
                            Toast toast = Toast.makeText(getActivity().getApplicationContext(), R.string.please_select_item, Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        } else {
                            //print warning
                            Toast toast = Toast.makeText(getActivity().getApplicationContext(), R.string.please_select_item_single, Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    }
                }
            }
        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        });



        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflate and set the layout for the dialog
        View v = inflater.inflate(R.layout.dialog_multiple_choice_list, (ViewGroup) getView(), false);

        allItemsCheckbox = (CheckBox) v.findViewById(R.id.allStaffCheckbox);
        itemListView = (ListView) v.findViewById(R.id.staffListView);
        allItemsLabel = (TextView) v.findViewById(R.id.allStaffLabel);
        topDivider = v.findViewById(R.id.topDiv);


        // Rows come from getView below, which inflates view_select_multiple_list_item. Its root
        // must be a CheckableRelativeLayout, because setRadio and both click listeners cast to it.
        adapter = new ArrayAdapter<T>(getActivity(),
                android.R.layout.simple_list_item_multiple_choice, items) {
            @SuppressLint("InflateParams")
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                View newView = convertView;
                if (newView == null) {
                    newView = ((LayoutInflater) getContext().getSystemService(
                            Context.LAYOUT_INFLATER_SERVICE)).inflate(
                            R.layout.view_select_multiple_list_item, null);
                }
                ((TextView) newView.findViewById(R.id.staffNameLabel)).setText(
                        Html.fromHtml(((NameableInterface) getItem(position)).getName()));
                // Multiple-choice click: toggles the row through the ListView and keeps the
                // all-items checkbox in step. It clears the box on any uncheck and sets it once
                // every row is checked.
                newView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (((CheckableRelativeLayout) v).isChecked()) {
                            itemListView.setItemChecked((Integer) v.getTag(), false);
                            allItemsCheckbox.setChecked(false);
                        } else {
                            itemListView.setItemChecked((Integer) v.getTag(), true);
                            if (itemListView.getCheckedItemCount() == adapter.getCount()) {
                                allItemsCheckbox.setChecked(true);
                            }
                        }
                    }

                });

                // The tag is set on every bind and read back on click, so recycled row views
                // report their current position.
                newView.setTag(position);
                if (choiceMode == ListView.CHOICE_MODE_SINGLE) {
                    ((CheckableRelativeLayout) newView).setRadio();
                    // This is the ListView's selected position, not its checked one, captured once
                    // per bind. A click on that row is ignored; any other row is checked, and the
                    // single-choice ListView unchecks the previous one.
                    final int currentSelection = itemListView.getSelectedItemPosition();
                    // Replaces the multiple-choice listener set above, so in single mode a row
                    // click never changes the all-items checkbox.
                    newView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (((Integer) v.getTag() == currentSelection)) {
                                return;
                            }
                            itemListView.setItemChecked((Integer) v.getTag(), true);
                            return;

                        }
                    });
                }
                return newView;

            }
        };



        itemListView.setAdapter(adapter);
        itemListView.setChoiceMode(choiceMode);

        // Single mode hides the all-items controls and checks each item equal to the first
        // preselected one. For example, items [A, B, C] with selection [B] check position 1; with
        // the select-everything default, A is checked.
        if(choiceMode == ListView.CHOICE_MODE_SINGLE) {
            allItemsCheckbox.setVisibility(View.GONE);
            allItemsLabel.setVisibility(View.GONE);
            topDivider.setVisibility(View.GONE);

            for (int i = 0; i < adapter.getCount(); i++) {
                if(items.get(i).equals(selectedItems.get(0))) {
                    itemListView.setItemChecked(i, true);
                }
            }
        } else {
            // Checks every item that equals any preselected item, using equals. The all-items box
            // starts checked when the preselection has as many entries as the list, as in the
            // select-everything default.
            for (int i = 0; i < adapter.getCount(); i++) {
                for (int j = 0; j < selectedItems.size(); j++) {
                    if (items.get(i).equals(selectedItems.get(j))) {
                        itemListView.setItemChecked(i, true);
                    }
                }
            }
            if(selectedItems.size() == items.size()) {
                allItemsCheckbox.setChecked(true);
            }
        }

        // By the time onClick runs, the checkbox has already toggled, so its new state decides
        // whether every row is checked or cleared.
        allItemsCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(((CheckBox) v).isChecked()) {
                    for(int i = 0; i < adapter.getCount(); i++) {
                        itemListView.setItemChecked(i, true);
                    }
                }
                else {
                    for(int i = 0; i < adapter.getCount(); i++) {
                        itemListView.setItemChecked(i, false);
                    }
                }
            }
        });

        allItemsLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label toggles the checkbox itself first, then applies the same check-all or
                // clear-all as a direct click on the box.
                allItemsCheckbox.toggle();
                if(allItemsCheckbox.isChecked()) {
                    for(int i = 0; i < adapter.getCount(); i++) {
                        itemListView.setItemChecked(i, true);
                    }
                }
                else {
                    for(int i = 0; i < adapter.getCount(); i++) {
                        itemListView.setItemChecked(i, false);
                    }
                }
            }
        });

        builder.setView(v);

        return builder.create();
    }

    /**
     * Gets a list of the checked items
     * @return returns a list of the checked items
     */
    private ArrayList<T> getSelectedItems() {
        // Walks every adapter position and keeps those marked true in the ListView's
        // checked-position map, so the result follows list order. Positions missing from the map
        // count as unchecked.
        ArrayList<T> retVal = new ArrayList<T>();
        SparseBooleanArray checkedPositions = itemListView.getCheckedItemPositions();
        for(int i = 0; i < adapter.getCount(); i++) {
            if(checkedPositions.get(i, false)) {
                retVal.add(adapter.getItem(i));
            }
        }
        return retVal;
    }

}
