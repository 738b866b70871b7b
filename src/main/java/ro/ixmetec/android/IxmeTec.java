package ro.ixmetec.android;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.millennialmedia.conversiontracking.MMConversionTracking;

import java.util.HashMap;

public class IxmeTec extends Application {

    /**
     * Constant used at Millennial tracking
     */
    public static final String MILLENNIAL_TRACKING_ID = "4794";

    public enum TrackerName {
		app_create_acc,

		app_exit,

		/**
		 * Tracker used when app is entering
		 */
		app_entry,

		app_in_backg,

        app_out_backg,

		/**
		 * Tracker used when app is recovering password
		 */
		app_recover_pass,

		/**
		 * Tracker used when app is changing the password
		 */
		app_change_pass,

		/**
		 * Tracker used when app is changing the settings
		 */
		app_change_sett,

		app_change_cal,

		app_lnk,

        /**
         * Tracker used when a screen inside the app is exiting
         */
        app_screen_exit,

        /**
         * Tracker used when a screen inside the app is entering
         */
        app_screen_entry,

        app_info
	}

	/**
	 * Keyed by tracker id and only touched inside the synchronized getTracker.
	 */
	HashMap<String, Tracker> mTrackers = new HashMap<String, Tracker>();

	private static IxmeTec mInstance;

	/**
	 * Returns null until onCreate has run; it is set once per process.
	 */
	public static synchronized IxmeTec getInstance() {
		return mInstance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mInstance = this;
        MMConversionTracking.trackConversion(this, MILLENNIAL_TRACKING_ID);
	}

	/**
	 * Returns the tracker for the given id, creating it on first use.
	 */
	synchronized public Tracker getTracker(String trackerId) {
		// Each distinct id gets its own Tracker, but all of them are built from the same
		// global_tracker config.
		if (!mTrackers.containsKey(trackerId)) {
			Tracker t = GoogleAnalytics.getInstance(this).newTracker(R.xml.global_tracker);
			mTrackers.put(trackerId, t);
		}
		return mTrackers.get(trackerId);
	}

	/**
	 * Sets the screen name on the tracker for trackerId, creating that tracker first if needed, and
	 * sends a screen view when asked to.
	 */
	public void trackEvent(String trackerId, String screenName, boolean sendScreenView) {
		Tracker t = getTracker(trackerId);
		t.setScreenName(screenName);
		if (sendScreenView) {
			t.send(new HitBuilders.ScreenViewBuilder().build());
		}
	}
}
