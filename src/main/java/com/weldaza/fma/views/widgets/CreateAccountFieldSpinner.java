package com.weldaza.fma.views.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.weldaza.fma.R;
import com.weldaza.fma.views.fragments.adapters.CreateAccountSpinnerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Choice field: a spinner of items, each shown by its name and held by its value.
 */
public class CreateAccountFieldSpinner extends CreateAccountFieldView<Spinner> {

  /**
   * The spinner's items. Set in createWidget, as the superclass constructor builds the widget
   * before the fields of this class would be initialized.
   */
  protected List<FieldSpinnerItem> items;

  public CreateAccountFieldSpinner(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public CreateAccountFieldSpinner(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public CreateAccountFieldSpinner(Context context) {
    super(context);
  }

  @Override
  protected Spinner createWidget() {
    // The items field must never get an initializer at its declaration. That initializer would run
    // after the superclass constructor and replace this list, leaving the adapter on the old one.
    items = new ArrayList<>();
    Spinner spinner = new Spinner(getContext());
    spinner.setAdapter(createAdapter());
    return spinner;
  }

  @Override
  protected void doSetupWidget() {
    widget.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The item's value is stored, not its name. A Spinner can report its first item when laid
        // out, so that value may be stored without a user choice.
        onWidgetValueChanged(((FieldSpinnerItem) parent.getItemAtPosition(position)).getValue());
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }
    });
  }

  private ArrayAdapter<FieldSpinnerItem> createAdapter() {
    ArrayAdapter<FieldSpinnerItem> adapter = new CreateAccountSpinnerAdapter(getContext(),
        R.layout.create_account_spinner_selected_row, items);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    return adapter;
  }

  /** Replaces the items. */
  public void setItems(List<FieldSpinnerItem> newItems) {
    // The list is refilled in place because the adapter and setWidgetValue both read this same
    // list. Null leaves the spinner empty.
    items.clear();
    if (newItems != null) {
      items.addAll(newItems);
    }
    // A fresh adapter redraws the spinner, and the selection goes back to the first item.
    widget.setAdapter(createAdapter());
  }

  /** Replaces the items by the given strings, each being both name and value. */
  public void setStringItems(List<String> strings) {
    List<FieldSpinnerItem> newItems = new ArrayList<>();
    if (strings != null) {
      for (String string : strings) {
        FieldSpinnerItem item = new FieldSpinnerItem();
        item.setName(string);
        item.setValue(string);
        newItems.add(item);
      }
    }
    setItems(newItems);
  }

  @Override
  protected void setWidgetHint(String hint) {
    widget.setPrompt(hint);
  }

  /**
   * Selects the item with this value (ignoring case). A value that no item has leaves the
   * selection as it is.
   */
  @Override
  public void setWidgetValue(String value) {
    // Null leaves the selection as it is.
    if (value == null) {
      return;
    }
    for (int i = 0; i < items.size(); i++) {
      // The first matching item wins when values repeat. An item with a null value never matches.
      if (value.equalsIgnoreCase(items.get(i).getValue())) {
        widget.setSelection(i);
        return;
      }
    }
  }

  /** A spinner entry: the name shown and the value held. */
  public static class FieldSpinnerItem {
    private String name;
    private String value;

    public String getName() {
      return name;
    }

    public void setName(String name) {
      this.name = name;
    }

    public String getValue() {
      return value;
    }

    public void setValue(String value) {
      this.value = value;
    }

    @Override
    public String toString() {
      return name;
    }
  }
}
