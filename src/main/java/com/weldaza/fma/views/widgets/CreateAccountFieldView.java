package com.weldaza.fma.views.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldaza.fma.R;
import com.weldaza.fma.model.views.CreateAccountFieldInfo;

/**
 * One field of the create-account / update-my-info form: a label over an input widget. The
 * widget's value is written into the field's CreateAccountFieldInfo as the user changes it, where
 * the form's validators read it.
 *
 * @param <T> the input widget
 */
public abstract class CreateAccountFieldView<T extends View> extends LinearLayout {

  protected T widget;
  protected TextView label;
  private ColorStateList labelColors;
  private CreateAccountFieldInfo info;

  public CreateAccountFieldView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    // Every constructor calls this, so createWidget and doSetupWidget run inside the superclass
    // constructor. That happens before any subclass field initializer.
    setupView();
  }

  public CreateAccountFieldView(Context context, AttributeSet attrs) {
    super(context, attrs);
    setupView();
  }

  public CreateAccountFieldView(Context context) {
    super(context);
    setupView();
  }

  private void setupView() {
    setOrientation(VERTICAL);
    LayoutInflater.from(getContext()).inflate(R.layout.view_create_account_field, this, true);
    label = (TextView) findViewById(R.id.create_account_field_label);
    // The original colors, kept so the label can return to them once the field is valid again.
    labelColors = label.getTextColors();
    widget = createWidget();
    // Added after the inflated label, so the widget sits below it.
    addView(widget, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    // Listeners are hooked only once the widget is in place. Changes made before setInfo are not
    // stored anywhere.
    doSetupWidget();
  }

  /** Creates the input widget; it is added under the label. */
  protected abstract T createWidget();

  /** Called once the widget is in place, to hook its listeners. */
  protected abstract void doSetupWidget();

  protected abstract void setWidgetHint(String hint);

  /** Shows the value (as stored in the field info) in the widget. */
  public abstract void setWidgetValue(String value);

  /**
   * Binds the view to its field: shows the field's label and hint, and from now on writes the
   * widget's value into it. A label or hint resource of 0 means none.
   */
  public void setInfo(CreateAccountFieldInfo info) {
    // This only shows the label and hint. To show the info's value, call setWidgetValue.
    this.info = info;
    if (info.getLabel() != 0) {
      label.setText(info.getLabel());
      label.setVisibility(View.VISIBLE);
    } else {
      label.setVisibility(View.GONE);
    }
    // A hint of 0 leaves any earlier hint in place.
    if (info.getHint() != 0) {
      setWidgetHint(getContext().getString(info.getHint()));
    }
  }

  public CreateAccountFieldInfo getInfo() {
    return info;
  }

  /** Subclasses call this with the widget's new value. */
  protected void onWidgetValueChanged(String value) {
    if (info != null) {
      info.setValue(value);
    }
  }

  /** Marks the field as needing a (different) value, by coloring its label. */
  public void setFieldViewAsInvalid(boolean isInvalid) {
    if (isInvalid) {
      label.setTextColor(ContextCompat.getColor(getContext(), R.color.views_field_invalid));
    } else {
      // The whole ColorStateList is restored, not one color, so the pressed and disabled colors
      // come back too.
      label.setTextColor(labelColors);
    }
  }
}
