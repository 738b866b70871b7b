/*
 * Turns an alarm broadcast that carries a message and an appointment id into a system notification
 * that wakes the screen and plays the default alarm sound. onReceive reads the extras and passes
 * them to sendNotification, which builds a notification whose tap opens MainActivity with ACTION
 * and the id. Every alarm posts under NOTIFICATION_ID, so a newer alarm replaces the one still
 * shown.
 */
package ro.ixmetec.android.utils;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import ro.ixmetec.android.MainActivity;
import ro.ixmetec.android.R;

public class AppointmentAlarm extends BroadcastReceiver {

	public final static int NOTIFICATION_ID = 2;
	 /**
	  * Set as the action of the intent that a tap on the notification starts.
	  */
	 public static final String ACTION = "APOINTMENT_ALARM_DONE";
	private NotificationManager mNotificationManager;
	protected Ringtone mRingtone;
	/**
	 * Reassigned on each alarm; the timed acquire lets each lock end without an explicit release.
	 */
	PowerManager.WakeLock screenLock;
	private void sendNotification(Context context, String msg ,int id) {
		mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Wakes the device and turns the screen on so the alarm is seen; released by itself after 10 s.
        screenLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
        screenLock.acquire(10000);
        
		Intent startMain = new Intent(context, MainActivity.class);
		startMain.setAction(ACTION);
		startMain.putExtra(MainActivity.ARG_APPOINTMENT_ID, id);
		// Same request code, so every alarm shares one PendingIntent; FLAG_UPDATE_CURRENT gives it
		// this alarm's extras.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 99,
				startMain, PendingIntent.FLAG_UPDATE_CURRENT);
       
		// trebuie musai pusa iconita aparitie in bara notificare de sistem
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				context).setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(context.getResources().getString(R.string.app_name))
				.setStyle(new NotificationCompat.BigTextStyle().setSummaryText(msg).bigText(msg))
				.setAutoCancel(true)
                .setSound(Settings.System.DEFAULT_ALARM_ALERT_URI)
				.setContentText(msg);
		mBuilder.setContentIntent(contentIntent);
		// A fixed id means two alarms in a row leave only the second notification.
		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
	}
	
	@Override
    public void onReceive(Context context, Intent intent) {
		Log.d("AppointmentAlarm", "Running");
    	// The broadcast must carry extras; a missing MSG gives null text and a missing ID gives 0.
    	String msg = intent.getExtras().getString("MSG");
    	int id = intent.getExtras().getInt("ID");
        sendNotification(context, msg ,id);
    }
}
