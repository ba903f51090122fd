/*
 * Gender field made of two radio buttons in a horizontal RadioGroup. The checked button is mapped
 * to FEMALE or MALE and written into the field, and setWidgetValue maps a stored value back to a
 * checked button. createWidget creates both buttons and keeps them in fields that the listener and
 * setWidgetValue compare against.
 */
package com.weldaza.fma.views.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.weldaza.fma.R;

/**
 * Gender field: a choice of female or male, held as "female" or "male" (the lower-case form in
 * which the client's gender is loaded).
 */
public class CreateAccountFieldGender extends CreateAccountFieldView<RadioGroup> {

  public static final String FEMALE = "female";
  public static final String MALE = "male";

  /**
   * Assigned in createWidget, which runs inside the superclass constructor. These fields have no
   * initializers, so the assignments survive; an initializer such as "= null" would wipe them out
   * after super returns.
   */
  private RadioButton female;
  private RadioButton male;

  public CreateAccountFieldGender(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public CreateAccountFieldGender(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public CreateAccountFieldGender(Context context) {
    super(context);
  }

  @Override
  protected RadioGroup createWidget() {
    RadioGroup group = new RadioGroup(getContext());
    group.setOrientation(RadioGroup.HORIZONTAL);
    female = new RadioButton(getContext());
    // Fixed ids let the RadioGroup track the checked button and let the listener tell the two
    // buttons apart.
    female.setId(R.id.create_account_gender_female);
    female.setText(R.string.views_create_account_gender_female);
    male = new RadioButton(getContext());
    male.setId(R.id.create_account_gender_male);
    male.setText(R.string.views_create_account_gender_male);
    group.addView(female);
    group.addView(male);
    return group;
  }

  @Override
  protected void doSetupWidget() {
    widget.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(RadioGroup group, int checkedId) {
        // clearCheck reports -1, which matches neither id, so clearing the buttons leaves the
        // stored value as it was.
        if (checkedId == female.getId()) {
          onWidgetValueChanged(FEMALE);
        } else if (checkedId == male.getId()) {
          onWidgetValueChanged(MALE);
        }
      }
    });
  }

  @Override
  protected void setWidgetHint(String hint) {
    // a choice of two has no hint
  }

  @Override
  public void setWidgetValue(String value) {
    // Matching ignores case, so "Female" and "MALE" are accepted. A null or any other value falls
    // through to clearCheck.
    if (FEMALE.equalsIgnoreCase(value)) {
      // Checking fires the group listener, which writes the lower-case constant back; a stored
      // "FEMALE" becomes "female".
      female.setChecked(true);
    } else if (MALE.equalsIgnoreCase(value)) {
      male.setChecked(true);
    } else {
      widget.clearCheck();
    }
  }
}
