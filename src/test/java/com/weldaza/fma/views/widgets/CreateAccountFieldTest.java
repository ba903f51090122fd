/*
 * Checks that the birth date field returns a date picked on the year wheel. The test opens the
 * wheel dialog by clicking the field's widget, idles the main looper so the dialog fragment is
 * attached, moves the year wheel, confirms with the neutral button, and reads the field's stored
 * value.
 */
package com.weldaza.fma.views.widgets;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.weldaza.fma.R;
import com.weldaza.fma.domain.view.CreateAccountViewDomain.CreateAccountFields;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.views.fragments.dialogs.DateWheelDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

import kankan.wheel.widget.WheelView;

@RunWith(RobolectricTestRunner.class)
public class CreateAccountFieldTest {

    /** The birth date field opens the date wheels; the year picked there becomes its value. */
    @Test
    public void birthDateComesBackFromTheDateWheels() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        CreateAccountFieldDate view = (CreateAccountFieldDate) CreateAccountFields.BirthDate.createWidgetView(activity);
        // The field is given a DialogHelper built on this activity before the click.
        view.setDialogHelper(new DialogHelper(activity));
        Calendar defaultDate = Calendar.getInstance();
        defaultDate.set(1990, Calendar.MARCH, 5);
        view.setDefaultDate(defaultDate);

        // Idling the main looper after the click lets the dialog fragment be added under the tag
        // "dialogExpDate" before it is looked up.
        view.widget.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DateWheelDialogFragment dialogFragment = (DateWheelDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("dialogExpDate");
        AlertDialog dialog = (AlertDialog) dialogFragment.getDialog();
        WheelView year = (WheelView) dialog.findViewById(R.id.year);
        // the wheel runs from 90 years ago to this year
        year.setCurrentItem(1985 - (Calendar.getInstance().get(Calendar.YEAR) - 90));
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Only the year changes: the month and day come from the default date, in year-month-day
        // form.
        assertEquals("1985-03-05", CreateAccountFields.BirthDate.getInfo().getValue());
    }
}
