/*
 * Text field capped at MAX_LENGTH characters, both while typing, through a length filter, and in
 * isValidValue.
 */
package com.weldaza.fma.views.widgets;

import android.content.Context;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Text field that takes at most 50 characters.
 */
public class CreateAccountFieldLength50 extends CreateAccountFieldText {

  public static final int MAX_LENGTH = 50;

  public CreateAccountFieldLength50(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public CreateAccountFieldLength50(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public CreateAccountFieldLength50(Context context) {
    super(context);
  }

  @Override
  protected EditText createWidget() {
    EditText editText = super.createWidget();
    // Input that would go past 50 characters is cut off at 50.
    editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(MAX_LENGTH) });
    return editText;
  }

  @Override
  protected boolean isValidValue(String value) {
    // Counts UTF-16 chars: a text of 50 is accepted and one of 51 is rejected.
    return value.length() <= MAX_LENGTH;
  }
}
