/*
 * A tappable text field for a date. A tap opens a day, month and year picker through the
 * DialogHelper. The picked date is stored as a "yyyy-MM-dd" string and shown in the device's short
 * date format. setWidgetValue goes the other way, parsing a stored string back into the shown
 * text. setDialogHelper must be called before the first tap, or getDialogHelper throws
 * IllegalStateException.
 */
package com.weldaza.fma.views.widgets;

import android.app.DatePickerDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import com.weldaza.fma.R;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.views.fragments.dialogs.DateWheelDialogFragment;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class CreateAccountFieldDate extends CreateAccountFieldView<TextView> {
  private DialogHelper dialogHelper;

  private Calendar defaultDate;

  public CreateAccountFieldDate(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public CreateAccountFieldDate(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public CreateAccountFieldDate(Context context) {
    super(context);
  }

  @Override
  protected void setWidgetHint(String hint) {
    widget.setHint(hint);
  }

  public DialogHelper getDialogHelper() {
    if (dialogHelper == null) {
      throw new IllegalStateException("The DialogHelper is not set. This widget is not Usable");
    }
    return dialogHelper;
  }

  public void setDialogHelper(DialogHelper dialogHelper) {
    this.dialogHelper = dialogHelper;
  }

  @Override
  protected void doSetupWidget() {
    // set the listener

    widget.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // defaultDate is passed as it is, so it stays null until setDefaultDate is called. The
        // flag mask asks for month, year and day wheels.
        getDialogHelper().showDatePickerDialog(
            R.string.create_account_birth_date_dialog_title,
            90,
            0,
            defaultDate,
            DateWheelDialogFragment.MONTH | DateWheelDialogFragment.YEAR | DateWheelDialogFragment.DAY,
            getDateListener());
      }
    });
  }

  protected DatePickerDialog.OnDateSetListener getDateListener() {
    return new DatePickerDialog.OnDateSetListener() {
      @Override
      public void onDateSet(DatePicker view, int year, int monthOfYear,
          int dayOfMonth) {
        DateFormat formatter = DateFormat.getDateInstance(DateFormat.SHORT);
        SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // Starts from the current time and replaces only the year, month and day. monthOfYear is
        // zero-based like Calendar's, so year 1990, month 4, day 7 is stored as "1990-05-07".
        Calendar c = Calendar.getInstance();
        c.set(year, monthOfYear, dayOfMonth);
        // The machine-readable value is reported before the localized text is shown.
        onWidgetValueChanged(sf.format(c.getTime()));
        widget.setText(formatter.format(c.getTime()));
      }
    };

  }



  @Override
  protected TextView createWidget() {
    return (TextView) LayoutInflater.from(getContext())
        .inflate(R.layout.create_account_date_row, null);
  }

  @Override
  public void setWidgetValue(String value) {
    // show the stored date in the short local format
    DateFormat formatter = DateFormat.getDateInstance(DateFormat.SHORT);
    // This pattern and locale must match the ones in getDateListener so that stored values parse
    // back.
    SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    try {
      // A null or unparseable value throws here, and the exception is swallowed, leaving the shown
      // text unchanged.
      Date parsedDate = sf.parse(value);
      widget.setText(formatter.format(parsedDate));
    } catch (Exception e) {
    }
  }

  public void setDefaultDate(Calendar defaultDate) {
    this.defaultDate = defaultDate;
  }
}
