package ro.ixmetec.android.utils;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.j256.ormlite.dao.CloseableIterator;

import java.sql.SQLException;

import ro.ixmetec.android.IxmeTec;
import ro.ixmetec.android.MainActivity;
import ro.ixmetec.android.R;
import ro.ixmetec.android.dbmodels.DBTAlert;
import ro.ixmetec.android.dbmodels.DBTreatment;

/**
 * Fired by LocalUtils.setNextAlert at a treatment's dose time. Shows the reminder, then arms the
 * treatment's next dose.
 */
public class TreatmentAlarm extends BroadcastReceiver {

	public final static int NOTIFICATION_ID = 1;
	public static final String ACTION = "TREATMENT_ALARM_DONE";
	private NotificationManager mNotificationManager;
	PowerManager.WakeLock screenLock;
	private void sendNotification(Context context, String msg ,int id) {
		mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// Wakes the device and turns the screen on so the reminder is seen; released by itself
		// after 10 s.
		screenLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
		screenLock.acquire(10000);

		Intent startMain = new Intent(context, MainActivity.class);
		startMain.setAction(ACTION);
		startMain.putExtra(MainActivity.ARG_TREATMENT_ID, id);
		// One PendingIntent per treatment, updated so it carries this treatment's id.
		PendingIntent contentIntent = PendingIntent.getActivity(context, id,
				startMain, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				context).setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(context.getResources().getString(R.string.app_name))
				.setStyle(new NotificationCompat.BigTextStyle().setSummaryText(msg).bigText(msg))
				.setAutoCancel(true)
				.setSound(Settings.System.DEFAULT_ALARM_ALERT_URI)
				.setContentText(msg);
		mBuilder.setContentIntent(contentIntent);
		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
	}

	/**
	 * Passes one of the treatment's alerts to setNextAlert, which arms the earliest one still to
	 * come.
	 */
	private void armNextDose(Context context, int id) {
		DBTreatment treatment = DatabaseHelper.getHelper(IxmeTec.getInstance()).getTreatmentDB().queryForId(id);
		if (treatment != null && treatment.alerts != null) {
			CloseableIterator<DBTAlert> iterator = treatment.alerts.closeableIterator();
			try {
				if (iterator.hasNext()) {
					LocalUtils.setNextAlert(context, iterator.next());
				}
			} finally {
				try {
					iterator.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("TreatmentAlarm", "Running");
		String msg = intent.getExtras().getString("MSG");
		int id = intent.getExtras().getInt("ID");
		sendNotification(context, msg ,id);
		armNextDose(context, id);
	}
}
