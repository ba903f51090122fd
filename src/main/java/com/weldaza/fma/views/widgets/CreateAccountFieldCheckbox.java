/*
 * Yes/no field backed by a CheckBox whose value is "true" or "false". Checking the box writes
 * String.valueOf(isChecked) into the field. setWidgetValue reads a stored value back without
 * regard to case, and the hint becomes the box's own text.
 */
package com.weldaza.fma.views.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import java.util.Locale;

/**
 * Yes/no field (e-mail opt-in), held as the string "true" or "false".
 */
public class CreateAccountFieldCheckbox extends CreateAccountFieldView<CheckBox> {

  public CreateAccountFieldCheckbox(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public CreateAccountFieldCheckbox(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public CreateAccountFieldCheckbox(Context context) {
    super(context);
  }

  @Override
  protected CheckBox createWidget() {
    return new CheckBox(getContext());
  }

  @Override
  protected void doSetupWidget() {
    widget.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // String.valueOf turns the boolean into "true" or "false".
        onWidgetValueChanged(String.valueOf(isChecked));
      }
    });
  }

  @Override
  protected void setWidgetHint(String hint) {
    // A CheckBox carries its own text, so the hint is shown next to the box.
    widget.setText(hint);
  }

  @Override
  public void setWidgetValue(String value) {
    // "TRUE" and "True" check the box; null, "yes" and "1" uncheck it. Locale.US keeps the case
    // conversion independent of the device locale. A change of state fires the listener, which
    // writes "true" or "false" back.
    widget.setChecked(value != null && "true".equals(value.toLowerCase(Locale.US)));
  }
}
