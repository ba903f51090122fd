/*
 * Phone text field that brings up the phone keyboard and accepts a trimmed text only when
 * Patterns.PHONE matches the whole of it.
 */
package com.weldaza.fma.views.widgets;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.Patterns;
import android.widget.EditText;

/**
 * Phone number field: digits with the usual separators and an optional leading "+country code".
 */
public class CreateAccountFieldPhoneNumber extends CreateAccountFieldText {

  public CreateAccountFieldPhoneNumber(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public CreateAccountFieldPhoneNumber(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public CreateAccountFieldPhoneNumber(Context context) {
    super(context);
  }

  @Override
  protected EditText createWidget() {
    EditText editText = super.createWidget();
    // Asks for a dial-pad style keyboard; the keyboard does not limit what can be pasted in.
    editText.setInputType(InputType.TYPE_CLASS_PHONE);
    return editText;
  }

  @Override
  protected boolean isValidValue(String value) {
    // matches() needs the whole trimmed text to fit the pattern; a number with extra words around
    // it fails.
    return Patterns.PHONE.matcher(value.trim()).matches();
  }
}
