/*
 * Postal-code text field. It asks for capital letters and accepts a trimmed text of 3 to 10 chars
 * that matches POSTAL_CODE.
 */
package com.weldaza.fma.views.widgets;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;

import java.util.regex.Pattern;

/**
 * Postal code field: 3 to 10 letters and digits, which may be split by spaces or hyphens
 * (e.g. "90210", "90210-1234", "K1A 0B1").
 */
public class CreateAccountFieldPostalCode extends CreateAccountFieldText {

  /**
   * One leading char, 1 to 8 middle chars and one trailing char give a length of 3 to 10, and the
   * code must start and end with a letter or digit. "K1A 0B1" passes; "AB" is too short; "90210-"
   * fails on its trailing hyphen.
   */
  private static final Pattern POSTAL_CODE = Pattern.compile("[A-Za-z0-9][A-Za-z0-9 \\-]{1,8}[A-Za-z0-9]");

  public CreateAccountFieldPostalCode(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public CreateAccountFieldPostalCode(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public CreateAccountFieldPostalCode(Context context) {
    super(context);
  }

  @Override
  protected EditText createWidget() {
    EditText editText = super.createWidget();
    // The keyboard is asked for capitals, but the pattern accepts lower case too.
    editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
        | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);
    return editText;
  }

  @Override
  protected boolean isValidValue(String value) {
    // Trimming lets surrounding spaces pass, while the pattern still checks the inner spaces.
    return POSTAL_CODE.matcher(value.trim()).matches();
  }
}
