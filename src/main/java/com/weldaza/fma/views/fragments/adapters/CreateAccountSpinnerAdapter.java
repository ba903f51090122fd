package com.weldaza.fma.views.fragments.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.weldaza.fma.views.widgets.CreateAccountFieldSpinner.FieldSpinnerItem;

import java.util.List;

/**
 * Spinner adapter of a create-account choice field: each item is shown by its name.
 */
public class CreateAccountSpinnerAdapter extends ArrayAdapter<FieldSpinnerItem> {

    /**
     * @param resource layout of the selected item, a TextView
     */
    public CreateAccountSpinnerAdapter(Context context, int resource, List<FieldSpinnerItem> items) {
        // ArrayAdapter casts the whole row view to TextView, so the resource's root must be a
        // TextView.
        super(context, resource, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        // Overwrites the text super set from the item's toString.
        view.setText(getItem(position).getName());
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getDropDownView(position, convertView, parent);
        // The dropdown uses the same resource unless setDropDownViewResource is called.
        view.setText(getItem(position).getName());
        return view;
    }
}
