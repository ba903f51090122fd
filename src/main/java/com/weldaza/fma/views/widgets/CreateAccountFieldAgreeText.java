/*
 * Shows an HTML agreement in a web view above a checkbox, and reports the checkbox state as the
 * field's value, "true" or "false", through onWidgetValueChanged. createWidget inflates the row
 * layout, and doSetupWidget then finds the web view and checkbox by id, so it relies on that
 * layout already being inside this view. setWidgetValue turns a string back into a checked state.
 * setFieldViewAsInvalid marks the checkbox with an error.
 */
package com.weldaza.fma.views.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.weldaza.fma.R;

import java.util.Locale;

public class CreateAccountFieldAgreeText extends CreateAccountFieldView<LinearLayout> {
  private WebView webView;
  private CheckBox checkBox;

  public CreateAccountFieldAgreeText(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public CreateAccountFieldAgreeText(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public CreateAccountFieldAgreeText(Context context) {
    super(context);
  }

  @Override
  protected void setWidgetHint(String hint) {
    // does nothing
  }

  @Override
  protected void doSetupWidget() {
    webView = (WebView) findViewById(R.id.webView);
    checkBox = (CheckBox) findViewById(R.id.checkBox);
    checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
          // Ticking the box clears any invalid mark, but unticking does not bring it back.
          checkBox.setError(null);
        }
        onWidgetValueChanged(String.valueOf(isChecked));
      }
    });
  }

  @Override
  @SuppressLint("InflateParams")
  protected LinearLayout createWidget() {
    return (LinearLayout) LayoutInflater.from(getContext())
            .inflate(R.layout.create_account_agree_text, null);
  }

  @Override
  public void setWidgetValue(String value) {
    // checked only when the value reads "true", ignoring case
    if (value != null) {
      // Locale.US keeps the lower-casing the same whatever the device language. For example,
      // "TRUE" checks the box, while "yes" or "1" leaves it unchecked.
      checkBox.setChecked("true".equals(value.toLowerCase(Locale.US)));
    } else {
      checkBox.setChecked(false);
    }
  }

  public void setAgreementText(String agreementData) {
    webView.loadDataWithBaseURL(null, agreementData, "text/html", "UTF-8", null);
  }

  @Override
  public void setFieldViewAsInvalid(boolean isInvalid) {
    // An empty message still puts the checkbox in the error state, while null removes it.
    checkBox.setError(isInvalid ? "" : null);
  }

}
