/*
 * Person-name text field. It asks the keyboard to capitalise words and accepts a text only when,
 * after trimming, the whole of it matches NAME.
 */
package com.weldaza.fma.views.widgets;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;

import java.util.regex.Pattern;

/**
 * Person name field: words of letters, which may be joined by spaces, hyphens, apostrophes or
 * periods (e.g. "Anne-Marie", "O'Neil", "J. R.").
 */
public class CreateAccountFieldName extends CreateAccountFieldText {

  /**
   * The first char must be a letter. The rest may be letters, combining marks (accents typed as
   * separate marks), spaces, apostrophes, hyphens or periods. "Anne-Marie" matches; "-Anne" and
   * "R2D2" do not.
   */
  private static final Pattern NAME = Pattern.compile("\\p{L}[\\p{L}\\p{M} '\\-.]*");

  public CreateAccountFieldName(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public CreateAccountFieldName(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public CreateAccountFieldName(Context context) {
    super(context);
  }

  @Override
  protected EditText createWidget() {
    EditText editText = super.createWidget();
    editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS
        | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
    return editText;
  }

  @Override
  protected boolean isValidValue(String value) {
    // Trimming lets "  Jo " pass. The text passed to the field is the untrimmed one.
    return NAME.matcher(value.trim()).matches();
  }
}
