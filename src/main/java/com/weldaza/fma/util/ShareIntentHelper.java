/*
 * Builds plain-text share messages for a class or an enrollment and wraps them in an ACTION_SEND
 * Intent. Both message builders convert the class name from HTML, format a duration in minutes and
 * a start date, and hand the text to createShareIntent. That method also copies the text to the
 * clipboard, shows a toast and logs a Flurry "Share" event. These side effects therefore happen
 * when the Intent is built, before the user picks a target. Starting the returned Intent is left
 * to the caller.
 */
package com.weldaza.fma.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.format.DateFormat;
import android.widget.Toast;

import com.weldaza.fma.Application;
import com.weldaza.fma.R;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.constants.ApplicationConstants;
import com.weldaza.fma.model.ClassData;
import com.weldaza.fma.model.ClassSchedule;
import com.weldaza.fma.model.Contact;
import com.flurry.android.FlurryAgent;

import java.util.Map;

public class ShareIntentHelper {
    public static Intent createShareClassIntent(Activity activity,
                                                CredentialsManager cm, ClassData data) {

        // The class name may contain HTML markup, so it is converted to plain text. For example,
        // "&amp;" becomes "&".
        String className = Html.fromHtml(data.getClassDescription().getName())
                .toString();

        // With a custom share message these hold the gym title and website instead
        String classDuration;
        String startDate;
        // A build-time constant selects the content; the same share_text template is filled in
        // either branch.
        if (ApplicationConstants.CUSTOMIZATIONS_USE_CUSTOM_SHARE_MESSAGE) {
            // Requires gym info in the credentials manager; its contact title and website fill the
            // second and third slots of the template.
            Contact info = cm.getGymInfo().getContact();
            classDuration = info.getTitle();

            startDate = info.getWebsite();
        } else {
            long startMillis = data.getStartDateTime().getTime();
            long endMillis = data.getEndDateTime().getTime();
            // Converts milliseconds to whole minutes, truncating any remainder. A 10:00 to 11:30
            // class gives 5,400,000 / 60,000 = 90, and a 45.5-minute span gives 45.
            long diffMinutes = (endMillis - startMillis) / (60 * 1000);

            classDuration = activity.getString(R.string.class_duration_min,
                    diffMinutes);

            // Produces the weekday, month, day, year and 12-hour time with AM/PM.
            startDate = DateFormat.format("EEE MMM dd, yyyy h:mm a",
                    data.getStartDateTime()).toString();
        }

        String shareString = activity.getString(R.string.share_text, className,
                classDuration, startDate);

        return createShareIntent(activity, cm, shareString);
    }

    public static Intent createShareEnrollmentIntent(Activity activity,
                                                     CredentialsManager cm, ClassSchedule data) {

        String className = Html.fromHtml(
                data.getClassDescription().getName()
        ).toString();

        // A missing time counts as 0 ms. If both are missing the duration is 0 min; if only one is
        // missing, the difference is measured from epoch zero and gives a very large positive or
        // negative minute count.
        long startMillis = 0;
        if (data.getStartTime() != null)
            startMillis = data.getStartTime().getTime();
        long endMillis = 0;
        if (data.getEndTime() != null)
            endMillis = data.getEndTime().getTime();
        long diffMinutes = (endMillis - startMillis) / (60 * 1000);

        String classDuration = activity.getString(R.string.class_duration_min,
                diffMinutes);

        // The day comes from getStartDate, while the year and clock time come from getStartTime.
        // Once joined by the format below, the text reads weekday month day, year time.
        String startDate = DateFormat.format("EEE MMM dd",
                data.getStartDate()).toString();
        // With no start time this part is empty, which leaves the message ending in ", ".
        String startTime = data.getStartTime() == null ? "" : DateFormat.format("yyyy h:mm a",
                data.getStartTime()).toString();

        // Unlike the class message, this layout is fixed in code rather than taken from a string
        // resource, and it has no custom-message branch.
        String shareString = String.format("%s - %s\n%s, %s", className, classDuration, startDate, startTime);

        return createShareIntent(activity, cm, shareString);
    }

    /**
     * Suppresses the lint warning on the getSystemService cast below.
     */
    @SuppressLint("ServiceCast")
    public static Intent createShareIntent(Activity activity, CredentialsManager cm,
                                           String shareString) {
		 /* Create an Intent to share */
		 Intent shareIntent = new Intent(Intent.ACTION_SEND);
		 
		 /* Add data to the intent, the receiving app will decide what to do with it. */ 
		 shareIntent.setType("text/plain");
		 // Set text to the intent as extra
		 shareIntent.putExtra(Intent.EXTRA_TEXT, shareString); 
		 // Uses the app name as the subject, for targets such as email that show one.
		 shareIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
        
        // copy text to clip board
        ClipboardManager clipboard = (ClipboardManager) activity
                .getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData
                .newPlainText("", shareString);
        // Replaces whatever was on the clipboard as soon as the Intent is built, whether or not
        // the share is completed.
        clipboard.setPrimaryClip(clip);

        Toast.makeText(activity, R.string.share_text_copied_to_clipboard,
                Toast.LENGTH_SHORT).show();

        // Adds the message to the parameter map obtained from Application under "Message",
        // replacing any earlier value, and sends it with the Share event.
        Map<String, String> parameters = ((Application) activity.getApplication())
                .getFlurryParameters();
        parameters.put("Message", shareString);
        FlurryAgent.logEvent("Share", parameters);

        // Returned without being started.
        return shareIntent;
    }
}
