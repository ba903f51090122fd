package com.weldaza.fma.geofence;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.weldaza.fma.Application;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.model.Visit;
import com.weldaza.fma.util.ObjectSerializer;

import java.util.ArrayList;
import java.util.Calendar;

import timber.log.Timber;

/**
 * BroadCastReceiver listening to Alarms based on the visits found.
 * The ids of registered alarms are saved to preferences.
 */
public class GeofenceAlarmReceiver extends BroadcastReceiver {

    /**
     * Both alarm registration and cancellation build their intent from this action alone, so the
     * pending intents match.
     */
    public static final String ACTION_GEOFENCE_ALARM = Application.PACKAGE_NAME + ".GEOFENCE_ALARM";
    private static final String EXTRA_VISIT_ALARM = "GeofenceAlarmReceiver.SAVED_ALARMS";
    private static final String SAVED_ALARM_IDS = "GeofenceAlarmReceiver.SAVED_ALARM_IDS";
    /**
     * Minutes; replaced by the gym's self check-in alarm setting when present.
     */
    public static final int DEFAULT_TIME_ALLOWANCE = 10;    // 10 min before class starts

    public static final int ALARM_END_ID = 10;
    /**
     * Request code = 11 + visit hash; the int addition can overflow and wrap, which only changes
     * the code value.
     */
    public static final int ALARM_START_ID = 11;


    /*******************************************************************************************************************
     * Public methods
     ******************************************************************************************************************/

    /**
     * Registers an alarm shortly before the visit starts.
     * Called from EngageGeoFenceService when entering a geofence.
     *
     * @param context
     * @param visit
     */
    public static void registerAlarm(Context context, Visit visit) {
        CredentialsManager mCredentialsManager = CredentialsManager.getInstance( context );

        int geofenceTimeAllowance = DEFAULT_TIME_ALLOWANCE;
		if ( mCredentialsManager.getGymInfo() != null && mCredentialsManager.getGymInfo().getSettings() != null ){
			Integer time = mCredentialsManager.getGymInfo().getSettings().getSelfCheckinAlarmMin();
			if(time != null)
				geofenceTimeAllowance = time;
        }

        Calendar mNow = Calendar.getInstance();
        Calendar calendar = Calendar.getInstance();
        // Visits with a TBD time are skipped below since their start time is not a real time.
        calendar.setTime(visit.getStartDateTime());

        /* this handles both cases where the visit already started and we want to ignore it
         * as well as visits that only have a start date */
        if ( mNow.after(calendar) || visit.isVisitTimeTBD() ) {
            // too late to bother setting
            return;
        }

        /* Alarm window */
        long timeDiff = calendar.getTimeInMillis() - mNow.getTimeInMillis();
        // Clamps the lead time to the time left, e.g. allowance 10 with 4.5 min left gives 4, so
        // the alarm is never set in the past.
        int mins = timeDiff < (geofenceTimeAllowance * 60 * 1000) ? (int)(timeDiff / (60 * 1000) ) : geofenceTimeAllowance; //use the remaining minutes if the visit starts sooner than the allowance

        Timber.d(String.format("Geofence Alarm setting alarm before %1$d minutes",mins));

        calendar.add(Calendar.MINUTE, -1 * mins );
        // Seconds are zeroed, so the alarm can fire up to 59 s earlier than the computed minute.
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        final Intent mNotificationReceiverIntent = new Intent(ACTION_GEOFENCE_ALARM);

        // the visit has to be serializable
        mNotificationReceiverIntent.putExtra(EXTRA_VISIT_ALARM, visit);

        // Equal visits give the same code, so FLAG_UPDATE_CURRENT replaces the earlier alarm, but
        // the id is still appended again below.
        int requestCode = ALARM_START_ID + visit.hashCode();

        final PendingIntent mAlarmReceiverPendingIntent = PendingIntent.getBroadcast(
                context,
                requestCode,
                mNotificationReceiverIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        ArrayList<Integer> savedAlarms = loadAlarmIDs(context);

        final AlarmManager mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC does not wake the device; the alarm fires at the next wake-up after the time passes.
        mAlarmManager.set(AlarmManager.RTC,
                calendar.getTimeInMillis(),
                mAlarmReceiverPendingIntent);

        savedAlarms.add(requestCode);
        saveAlarmIDs(context, savedAlarms);

        Timber.d(String.format("Geofence Alarm (%1$d) registered for %2$s", requestCode, calendar));
    }

    public static void unregisterAlarms(Context context) {
        
        ArrayList<Integer> savedAlarms = loadAlarmIDs(context);
        
        // Duplicate ids just cancel the same pending intent twice.
        for (Integer alarmID : savedAlarms) {
            unregisterAlarm(context, alarmID);
        }
        
        // save empty
        saveAlarmIDs(context, null);
        
        // also persistent notifications
        NotificationFactory.cancelAllNotification(context);
    }
    
    
    /**
     * Cancels the alarm registered with the given request code.
     * 
     * @param context
     * @param requestCode
     */
    private static void unregisterAlarm(final Context context, Integer requestCode) {
        // Must match the registered intent's action and request code or the alarm is not found;
        // extras do not count for matching.
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context,
                requestCode,
                new Intent(ACTION_GEOFENCE_ALARM),
                PendingIntent.FLAG_CANCEL_CURRENT);
        final AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        mgr.cancel(pendingIntent);
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        Timber.d("Alarm received with Intent=" + intent);

        final String intentAction = intent.getAction();
        // Any other action is ignored.
        if(intentAction.equals(ACTION_GEOFENCE_ALARM)){

            Bundle bundle = intent.getExtras();
            // The visit was put in by registerAlarm; a missing bundle would throw here.
            Visit visit = (Visit) bundle.getSerializable(EXTRA_VISIT_ALARM);

            NotificationFactory.updateNotification(context, visit, NotificationFactory.NotificationType.NEW_CHECKIN);

        }
    }
    /*******************************************************************************************************************
     * Private methods
     ******************************************************************************************************************/

    /**
     * Loads the saved alarm ids from Preferences
     *
     * @param context
     * @return the saved alarm ids, or an empty list
     */
    private static ArrayList<Integer> loadAlarmIDs(final Context context) {
        final SharedPreferences myPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        final String alarmListString = myPreferences.getString(SAVED_ALARM_IDS, null);
        ArrayList<Integer> savedAlarms = null;

        if (alarmListString != null) {
            try {
                // A corrupt or unreadable value is logged and treated as an empty list.
                savedAlarms = (ArrayList<Integer>) ObjectSerializer.deserialize(alarmListString);
            } catch (Exception e) {
                Timber.e(e,"Error while trying to load alarmListString data from preferences");
            }
        }

        if (savedAlarms == null) {
            savedAlarms = new ArrayList<Integer>();
        }

        return savedAlarms;
    }

    /**
     * Saves the serialized alarm ids to Preferences; a null list clears them.
     *
     * @param context
     * @param list
     */
    private static void saveAlarmIDs(final Context context, final ArrayList<Integer> list) {
        final SharedPreferences myPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = myPreferences.edit();
        // If serialization fails, null is written and the saved ids are lost.
        String alarmListString = null;
        try {
            alarmListString = ObjectSerializer.serialize(list);
        } catch (Exception e) {
            Timber.e(e, "Error while trying to save locationSettings data");
        }

        editor.putString(SAVED_ALARM_IDS, alarmListString);
        // Synchronous commit, so the ids are on disk before the caller continues.
        editor.commit();
    }
}
