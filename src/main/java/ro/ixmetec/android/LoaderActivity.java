/*
 * Shows a splash screen with the app version, loads the stored user from the database into
 * LocalUtils.LOADED_USER, then closes itself one second later.
 */
package ro.ixmetec.android;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import com.telvezo.utils.CommonUtils;

import ro.ixmetec.android.utils.DatabaseHelper;
import ro.ixmetec.android.utils.LocalUtils;

/**
 * Loader Activity for the splash screen.
 */
public class LoaderActivity extends Activity {
	public static final int REQUEST_CODE = 1001;

	Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_loader);
		TextView tv = (TextView) findViewById(R.id.tvLoadingVersion);
		tv.setText(CommonUtils.getDisplayAppVersion(this));

        LocalUtils.loadUserData();
        // This query runs after loadUserData and reads LocalUtils.USER_ID; the database helper is
        // reached through the application instance that IxmeTec stores in its own onCreate, which
        // Android runs before any activity is created.
        LocalUtils.LOADED_USER = DatabaseHelper.getHelper(IxmeTec.getInstance()).getUserRD().queryForId(LocalUtils.USER_ID);
		closeAfterDelay();
	}

	// closes the splash screen after a short delay
	private void closeAfterDelay() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		}, 1000L);
	}
}
