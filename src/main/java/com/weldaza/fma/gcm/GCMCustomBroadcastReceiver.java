/*
 * Receives legacy C2DM/GCM broadcasts and routes them by intent action. Registration results are
 * only logged. A received message with a "message" extra becomes a status-bar notification that
 * opens SplashActivity with the text attached, plays the user's chosen sound or the default
 * ringtone, and is logged as a Flurry event. Other message types are looked up but not acted on,
 * and every broadcast ends with RESULT_OK.
 */
package com.weldaza.fma.gcm;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.weldaza.fma.Application;
import com.weldaza.fma.R;
import com.weldaza.fma.views.SplashActivity;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.Map;

import timber.log.Timber;

public class GCMCustomBroadcastReceiver extends BroadcastReceiver {
	
	private final static int NOTIFICATION_INTENT_ID	= R.string.app_name;
	
	
	@Override
	public void onReceive(final Context context, final Intent intent) {
		
		// The action may be null. Comparing with the literal first sends a null action to the else
		// branch instead of throwing.
		final String action = intent.getAction();
		

        // Normal Scenario
        if ("com.google.android.c2dm.intent.REGISTRATION".equals(action)) {
            handleRegistration(context, intent);
            
        } else if ("com.google.android.c2dm.intent.RECEIVE".equals(action)) {
            handleMessage(context, intent);
            
        } else {
            // Other message types are only inspected, not handled
        	String messageType = GoogleCloudMessaging.getInstance(context).getMessageType(intent);
        	
        	// The literal-first comparison also tolerates a null message type. Both recognised
        	// types are deliberately left as no-ops.
        	if ("send_error".equals(messageType)) {
        		// nothing to do
            } else if ("deleted_messages".equals(messageType)) {
                // placeholder for deleted message
            }
        }
        
        // Runs for every action, including ignored ones, and reports success to the sender of an
        // ordered broadcast.
        setResultCode(Activity.RESULT_OK);
	}



	/**
	 * Only the first present extra is logged: error first, then unregistered, then the
	 * registration id.
	 */
	private void handleRegistration(final Context context, final Intent intent) {
		
		final String registration = intent.getStringExtra("registration_id");
		
        // The error extra takes precedence even if a registration id is also present.
        if(intent.getStringExtra("error") != null) {
            // Registration failed
            Timber.d("registration failed");
            String error = intent.getStringExtra("error");
            
            // An error code not in this list logs only the generic failure line.
            if(error.equals("SERVICE_NOT_AVAILABLE")) {
                Timber.d("SERVICE_NOT_AVAILABLE");
            } else if(error.equals("ACCOUNT_MISSING")) {
                Timber.d("ACCOUNT_MISSING");
            } else if(error.equals("AUTHENTICATION_FAILED")) {
                Timber.d("AUTHENTICATION_FAILED");
            } else if(error.equals("TOO_MANY_REGISTRATIONS")) {
                Timber.d("TOO_MANY_REGISTRATIONS");
            } else if(error.equals("INVALID_SENDER")) {
                Timber.d("INVALID_SENDER");
            } else if(error.equals("PHONE_REGISTRATION_ERROR")) {
                Timber.d("PHONE_REGISTRATION_ERROR");
            }
            
        } else if(intent.getStringExtra("unregistered") != null) {
            // unregistration done, new messages from the authorized sender will be rejected
            Timber.d("Device Unregistered");

        } else if(registration != null){
            // Registration succeeded
            Timber.d(registration);
        }
		
	}



	/**
	 * Does nothing when the intent has no extras or no "message" string.
	 */
	private void handleMessage(final Context context, final Intent intent) {
		
		final Bundle bundle = intent.getExtras();
		
		if (null != bundle) {
			final String messageText = bundle.getString("message");
			
			if (null != messageText) {
				final SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
				final String prefNotificationSound = context.getString(R.string.preference_key_notification_sound);
				// The ringtone preference is stored as a URI string and is null when the user
				// never chose one.
				String strRingtonePreference = preference.getString(prefNotificationSound, null);     
				Uri sound;
				if (strRingtonePreference == null) {
				    sound = Settings.System.DEFAULT_RINGTONE_URI;
				} else {
					sound = Uri.parse(strRingtonePreference);
				} 
				
				final Intent resultIntent = new Intent(context, SplashActivity.class);
		        // NEW_TASK is required because the launch comes from outside an activity.
		        // CLEAR_TOP reuses an existing SplashActivity and drops the activities above it.
		        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		        // Carries the pushed text to SplashActivity under this key.
		        resultIntent.putExtra("com.weldaza.fma.GCM.EXTRA_MESSAGE", messageText);
		
		        // Setup the notification intent to deep link to a Class within the application,
		        // with a synthetic back stack for the application.
		        final TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		
		        // Adds the back stack for the Intent (but not the Intent itself)
		        stackBuilder.addParentStack(SplashActivity.class);
		        // The parents are added first, then the target, so Back from SplashActivity walks
		        // its declared parent chain.
		        stackBuilder.addNextIntent(resultIntent);
		
		        final PendingIntent pIntent = stackBuilder.getPendingIntent(
		                                        0, Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK); 
				
				final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
				// Only vibration uses the system default because the sound is set explicitly.
				// Auto-cancel removes the notification once it is tapped.
				builder.setSmallIcon(R.drawable.icon)
				        .setContentTitle(context.getString(R.string.app_name))
				        .setContentText(messageText)
				        .setDefaults(Notification.DEFAULT_VIBRATE)
				        .setSound(sound)
				        .setAutoCancel(true)
                        .setContentIntent(pIntent);

				// Send metrics to Flurry Analytics
                Application mApplication = (Application) context.getApplicationContext();
                // The event carries the parameter map supplied by the Application instance.
                Map<String, String> parameters = mApplication.getFlurryParameters();
                FlurryAgent.logEvent("NotificationReceived", parameters);
                
				final NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		        // The fixed id means each new message replaces the previous notification rather
		        // than adding another.
		        mNotificationManager.notify(R.string.app_name, builder.build());
			}
		}
	}
	

	
}
