package com.weldaza.fma.views.widgets;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

import com.weldaza.fma.R;

/**
 * Free-text field. Subclasses narrow the accepted text with {@link #isValidValue(String)}: while
 * the field shows a non-empty text that it rejects, the field is marked invalid and its value is
 * null.
 */
public class CreateAccountFieldText extends CreateAccountFieldView<EditText> {

  public CreateAccountFieldText(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public CreateAccountFieldText(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public CreateAccountFieldText(Context context) {
    super(context);
  }

  @Override
  protected EditText createWidget() {
    return new EditText(getContext());
  }

  @Override
  protected void doSetupWidget() {
    widget.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void afterTextChanged(Editable s) {
        String value = s.toString();
        // Empty text is always accepted, so isValidValue never sees "". An empty field stores ""
        // and is not marked. Example for a name field: "Ann" stores "Ann", while "4nn" stores null
        // and is marked.
        boolean valid = value.length() == 0 || isValidValue(value);
        // A text the field rejects is held as no value, so the form's validation sees it
        // as missing, and the field is marked until the text is mended.
        onWidgetValueChanged(valid ? value : null);
        setFieldViewAsInvalid(!valid);
      }
    });
  }

  /** Whether a non-empty text is acceptable for this field; any text is, here. */
  protected boolean isValidValue(String value) {
    return true;
  }

  @Override
  protected void setWidgetHint(String hint) {
    widget.setHint(hint);
  }

  @Override
  public void setWidgetValue(String value) {
    // Null shows as empty text. setText fires the watcher, so the bound info and the invalid mark
    // are updated too.
    widget.setText(value != null ? value : "");
  }

  /**
   * Replaces the input type a subclass set in createWidget.
   */
  public void setInputType(int inputType) {
    widget.setInputType(inputType);
  }

  @Override
  public void setFieldViewAsInvalid(boolean isInvalid) {
    super.setFieldViewAsInvalid(isInvalid);
    // Besides the label color, shows an error on the text itself; null removes it.
    widget.setError(isInvalid ? getContext().getString(R.string.views_create_account_field_invalid) : null);
  }
}
