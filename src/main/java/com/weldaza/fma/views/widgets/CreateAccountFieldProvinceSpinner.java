/*
 * Fills the inherited spinner with provinces, showing each name and using its code as the value.
 * An empty array leaves one placeholder row with a blank value and disables the spinner. provinces
 * must not be null.
 */
package com.weldaza.fma.views.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;

import com.weldaza.fma.R;
import com.weldaza.fma.views.fragments.adapters.CreateAccountSpinnerAdapter;
import com.galrelor.domain.WorldRegionProvince;

public class CreateAccountFieldProvinceSpinner extends CreateAccountFieldSpinner {


  public CreateAccountFieldProvinceSpinner(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public CreateAccountFieldProvinceSpinner(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public CreateAccountFieldProvinceSpinner(Context context) {
    super(context);
  }

  public void setUpProvinces(WorldRegionProvince[] provinces) {
    // Clearing first makes each call replace the previous list instead of adding to it.
    items.clear();
    // The adapter holds the items list itself, so rows added below still appear in it.
    ArrayAdapter<FieldSpinnerItem> adapter = new CreateAccountSpinnerAdapter(getContext(),
        R.layout.create_account_spinner_selected_row, items);
    if (provinces.length > 0) {
      for (WorldRegionProvince province : provinces) {
        FieldSpinnerItem spinnerItem = new FieldSpinnerItem();
        spinnerItem.setName(province.getName());
        spinnerItem.setValue(province.getCode());
        items.add(spinnerItem);
      }
      adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    } else {
      // add a filler item with a blank value; the spinner is disabled below
      FieldSpinnerItem spinnerItem = new FieldSpinnerItem();
      spinnerItem.setName(getContext().getString(R.string.create_account_label_no_province_to_select));
      spinnerItem.setValue("");
      items.add(spinnerItem);
    }
    // The spinner is enabled only when real provinces exist.
    widget.setEnabled(provinces.length > 0);
    widget.setAdapter(adapter);
  }


}
