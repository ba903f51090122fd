/*
 * Builds, shows and cancels the status-bar notification offering a quick check-in for a
 * geofence-triggered class visit. updateNotification chooses between showing the notification (a
 * new check-in offer or a failed check-in) and cancelling it (a successful check-in).
 * showNotification formats the visit's name and start time and sets the sound from preferences.
 * Tapping the notification opens SplashActivity with the visit, and a quick check-in button
 * broadcasts to QuickCheckinReceiver. It also logs a Flurry event. The notification and both of
 * its pending intents use one ID derived from the visit's hash code, so each later call for the
 * same visit replaces or cancels that one notification.
 */
package com.weldaza.fma.geofence;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.Html;

import com.weldaza.fma.Application;
import com.weldaza.fma.R;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.model.Visit;
import com.weldaza.fma.util.DateFormatHelper;
import com.weldaza.fma.views.SplashActivity;
import com.flurry.android.FlurryAgent;

import java.text.DateFormat;
import java.util.Map;

import timber.log.Timber;

public class NotificationFactory {

    /**
     * CHECKIN_SUCCEED is never displayed; updateNotification removes the notification for it.
     */
    public enum NotificationType { NEW_CHECKIN, CHECKIN_SUCCEED, CHECKIN_FAILED };

    /**
     * Extra key under which the visit is handed to SplashActivity when the notification is tapped.
     */
    public static final String EXTRA_VISIT_CHECK_IN = "GeofenceAlarmReceiver.EXTRA_VISIT_CHECK_IN";
    /**
     * Base value added to the visit's hash code to form the notification ID and the pending-intent
     * request codes.
     */
    public static final int NOTIFICATION_INTENT_ID = 12;

    /**
     * Update existing notification
     * 
     * @param context Context
     * @param visit Visit
     * @param notificationType Type of notification
     */
    public static void updateNotification(Context context, Visit visit, NotificationType notificationType) {
        // NEW_CHECKIN and CHECKIN_FAILED fall through to the same show call; with three enum
        // values, only CHECKIN_SUCCEED reaches default and clears the notification.
        switch (notificationType) {
            case NEW_CHECKIN:
            case CHECKIN_FAILED:
                showNotification(context, visit, notificationType);
                break;
            default:
                cancelNotification(context, visit);
                break;
        }
    }

    /**
     * Generates a new notification
     *
     * @param context         Context
     * @param visit           Visit
     * @param notificationType Type of notification
     */
    public static void showNotification(Context context, Visit visit, NotificationType notificationType) {
        // Any exception while building or posting is caught and logged, so the notification is
        // simply not shown and the caller is not interrupted.
        try {
            DateFormat supportedTimeFormatter = DateFormatHelper.getSupportedTimeFormatter();

            // Html.fromHtml strips markup and decodes entities in the class name before it goes
            // into plain notification text.
            String className = Html.fromHtml(visit.getName()).toString();
            String visitStartTime = supportedTimeFormatter.format(visit.getStartDateTime());

            String text = context.getString(R.string.geofence_notification_detail_class, className, visitStartTime);

            SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
            String prefNotificationSound = context.getString(R.string.preference_key_notification_sound);
            // When no sound preference has been saved, the literal "notification_sound" is what
            // gets parsed as the sound URI.
            String strRingtonePreference = preference.getString(prefNotificationSound, "notification_sound");
            Uri sound = Uri.parse(strRingtonePreference);

            Intent quickCheckinIntent = new Intent(QuickCheckinReceiver.ACTION_QUICK_CHECKIN);
            quickCheckinIntent.putExtra(QuickCheckinReceiver.EXTRA_VISIT, visit);
            // The request code is the visit's notification ID, and FLAG_UPDATE_CURRENT replaces
            // the extras of a matching existing intent, so the button always carries the latest
            // Visit passed in.
            PendingIntent quickCheckinPendingIntent = PendingIntent
                    .getBroadcast(context, getNotificationID(visit), quickCheckinIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT);

            // Stays null for any other type, and then no action button is added.
            String actionString = null;
            if (notificationType == NotificationType.CHECKIN_FAILED) {
                actionString = context.getString(R.string.geofence_notification_quick_checkin_retry);
            }
            else if (notificationType == NotificationType.NEW_CHECKIN) {
                actionString = context.getString(R.string.geofence_notification_quick_checkin);
            }

            Intent resultIntent = new Intent(context, SplashActivity.class);
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            resultIntent.putExtra(EXTRA_VISIT_CHECK_IN, visit);

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addParentStack(SplashActivity.class);
            stackBuilder.addNextIntent(resultIntent);

            // Uses the same per-visit request code as the quick check-in intent, so each visit has
            // its own tap intent.
            PendingIntent pIntent = stackBuilder.getPendingIntent(getNotificationID(visit), Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            String notificationTitle = context.getString(R.string.app_name);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

            // With auto-cancel, tapping the notification body removes it.
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon))
                    .setSmallIcon(R.drawable.icon)
                    .setContentTitle(notificationTitle)
                    .setContentText(text)
                    .setDefaults(Notification.DEFAULT_VIBRATE)
                    .setSound(sound)
                    .setAutoCancel(true)
                    .setContentIntent(pIntent);

            if (actionString != null) {
                builder.addAction(0, actionString, quickCheckinPendingIntent);
            }


            // ClientID and ActionType are put into the map returned by the application, and the
            // event is then logged with it.
            Map<String, String> params = ((Application) context.getApplicationContext()).getFlurryParameters();

            CredentialsManager credentialsManager = CredentialsManager.getInstance(context);
            // "Annonymous" is the fallback value sent when no client ID is available.
            String clientID = "Annonymous";
            if (credentialsManager != null && credentialsManager.getClientId() != null) {
                clientID = credentialsManager.getClientId();
            }
            params.put("ClientID", clientID);
            params.put("ActionType", notificationType.name());

            FlurryAgent.logEvent("GeofenceNotificationReceived", params);

            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Posting under an ID already in use for this visit replaces that notification instead
            // of adding a second one.
            mNotificationManager.notify(getNotificationID(visit), builder.build());
        } catch (Exception e) {
            Timber.e("Geofence Alarm Notification failed: " + e);
        }
    }

    /**
     * Cancel the existing notification
     * 
     * @param context Context
     * @param visit Visit
     */
    public static void cancelNotification(Context context, Visit visit) {
        NotificationManager mNotificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(getNotificationID(visit));
    }

    /**
     * Visits with equal hash codes share an ID; for example, a hash code of 100 gives 112. The int
     * sum wraps on overflow, which still yields a usable ID.
     */
    private static int getNotificationID(Visit visit) {
        int notificationID = NOTIFICATION_INTENT_ID + visit.hashCode();
        return notificationID;
    }

    /**
     * cancelAll removes every notification this app has posted, not only the geofence ones.
     */
    public static void cancelAllNotification(Context context) {
        NotificationManager mNotificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancelAll();
    }

}
