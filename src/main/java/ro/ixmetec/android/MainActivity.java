/*
 * Hosts every screen of the app in one container, swapping fragments on a back stack and serving
 * as the listener for each fragment's interaction interface. On start it registers for GCM push
 * messages, opens a loader activity, and then sends the user to registration, login or a password
 * lock screen. After the user is authenticated, a sync uploads unsynced local rows, stores the
 * server's data and moves on to the home summary. Login, logout and sync timing share static
 * LocalUtils fields: USER_ID, LOADED_USER and LAST_SYNC_NS. Every back-stack change re-selects the
 * matching bottom-menu button. Alarm intents that arrive through onCreate or onNewIntent update
 * treatment and appointment reminders.
 */
package ro.ixmetec.android;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.telvezo.utils.CommonUtils;
import com.telvezo.utils.strtotime;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.internal.LinkedTreeMap;
import com.j256.ormlite.stmt.QueryBuilder;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ro.ixmetec.android.dbmodels.DBAppointment;
import ro.ixmetec.android.dbmodels.DBCalendar;
import ro.ixmetec.android.dbmodels.DBConsultation;
import ro.ixmetec.android.dbmodels.DBInvestigation;
import ro.ixmetec.android.dbmodels.DBJurnal;
import ro.ixmetec.android.dbmodels.DBTAlert;
import ro.ixmetec.android.dbmodels.DBTreatment;
import ro.ixmetec.android.dbmodels.DBUser;
import ro.ixmetec.android.models.GenericResponse;
import ro.ixmetec.android.models.OutSyncDataModel;
import ro.ixmetec.android.models.SyncModel;
import ro.ixmetec.android.models.UserModel;
import ro.ixmetec.android.network.ChangePasswordRequest;
import ro.ixmetec.android.network.CheckEmailRequest;
import ro.ixmetec.android.network.CheckLoginRequest;
import ro.ixmetec.android.network.GetUserRequest;
import ro.ixmetec.android.network.RecoverPasswordRequest;
import ro.ixmetec.android.network.RegisterNewAccountRequest;
import ro.ixmetec.android.network.SyncUserRequest;
import ro.ixmetec.android.network.UpdateProfileRequest;
import ro.ixmetec.android.primitives.BaseActivity;
import ro.ixmetec.android.ui.AddAppointmentFragment;
import ro.ixmetec.android.ui.AddConsultatieFragment;
import ro.ixmetec.android.ui.AddInvestigationFragment;
import ro.ixmetec.android.ui.AddTreatmentFragment;
import ro.ixmetec.android.ui.AdvicesCatFragment;
import ro.ixmetec.android.ui.AdvicesFragment;
import ro.ixmetec.android.ui.CalendarActivity;
import ro.ixmetec.android.ui.ChangePasswordFragment;
import ro.ixmetec.android.ui.HomeFragment;
import ro.ixmetec.android.ui.InfosFragment;
import ro.ixmetec.android.ui.InvestigationsFragment;
import ro.ixmetec.android.ui.JurnalFragment;
import ro.ixmetec.android.ui.LoginFragment;
import ro.ixmetec.android.ui.NotificationsFragment;
import ro.ixmetec.android.ui.PersonalSettingsFragment;
import ro.ixmetec.android.ui.RecoverFragment;
import ro.ixmetec.android.ui.Register2Fragment;
import ro.ixmetec.android.ui.RegisterFragment;
import ro.ixmetec.android.ui.SecurityFragment;
import ro.ixmetec.android.ui.SettingsFragment;
import ro.ixmetec.android.ui.TreatmentsListFragment;
import ro.ixmetec.android.ui.ViewAppointmentFragment;
import ro.ixmetec.android.ui.ViewConsultationFragment;
import ro.ixmetec.android.utils.AppointmentAlarm;
import ro.ixmetec.android.utils.DatabaseHelper;
import ro.ixmetec.android.utils.LocalUtils;
import ro.ixmetec.android.utils.TreatmentAlarm;

/**
 * Main application activity
 */
public class MainActivity extends BaseActivity implements RegisterFragment.OnRegisterFragmentInteractionListener,
        Register2Fragment.OnRegisterStep2InteractionListener, FragmentManager.OnBackStackChangedListener,
        LoginFragment.OnLoginFragmentInteractionListener, RecoverFragment.OnRecoverFragmentInteractionListener,
        HomeFragment.OnHomeFragmentInteractionListener, SecurityFragment.OnSecurityFragmentInteractionListener,
        AdvicesCatFragment.OnAdvicesCatFragmentInteractionListener,
        AdvicesFragment.OnAdvicesFragmentInteractionListener, SettingsFragment.OnSettingsFragmentInteractionListener,
        ChangePasswordFragment.OnChangePasswordFragmentInteractionListener,
        InfosFragment.OnInfosFragmentInteractionListener,
        PersonalSettingsFragment.OnPersonalSettingsFragmentInteractionListener,
        NotificationsFragment.OnNotificationsFragmentInteractionListener,
        JurnalFragment.OnJurnalFragmentInteractionListener,
        AddConsultatieFragment.OnConsultatieFragmentInteractionListener,
        AddAppointmentFragment.OnAddAppointmentFragmentInteractionListener,
        TreatmentsListFragment.OnTreatmentsListFragmentInteractionListener,
        AddTreatmentFragment.OnAddTreatmentFragmentInteractionListener,
        InvestigationsFragment.OnInvestigationsListFragmentInteraction,
        AddInvestigationFragment.OnAddInvestigationFragmentInteractionListener,
        ViewConsultationFragment.OnViewConsultationFragmentInteractionListener,
        ViewAppointmentFragment.OnViewAppointmentFragmentInteractionListener {

    // Extra key that verifyAlarms reads from a treatment alarm intent to find the treatment whose
    // remaining alerts it checks. A missing extra reads as 0, which the positive-id check ignores.
    // The alarm sender must put the id under this exact string, so the value cannot change on one
    // side only.
    public static final String ARG_TREATMENT_ID = "ALARM_TREATMENT_ID";

    // Extra key for the appointment id carried by an appointment alarm intent. verifyAlarms reads
    // it with a default of 0, so an intent without it does nothing.
    public static final String ARG_APPOINTMENT_ID = "ALAMR_APPOINTMENT_ID";

    // True until the first onResume completes. That first resume starts the loader activity, and
    // every later resume takes the lock-screen path instead.
    private boolean mFirstRun = true;
    // Set in onActivityResult, which Android calls before the onResume that follows a returning
    // child activity. It makes that one resume skip the lock screen, and onResume clears it again.
    private boolean mBackFromSleep = false;

    // Application context used by the GCM background tasks and the preference writes, instead of
    // the activity itself.
    private Context mGContext;

    // Obtained in setupGCM when Play Services is available, and fetched again inside either
    // background task if it is still null.
    GoogleCloudMessaging mGcm;

    // Request code passed to the Play Services error dialog, so the dialog's resolution result
    // comes back through onActivityResult.
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    // Preference key under which storeRegistrationId saves the GCM id. getRegistrationId reads it
    // back with an empty default.
    public static final String PROPERTY_REG_ID = "registration_id";
    // Preference key for the app version saved with the id. A different version on a later launch
    // makes getRegistrationId drop the stored id.
    private static final String PROPERTY_APP_VERSION = "appVersion";
    // Last availability code from checkPlayServices. It stays -1 until the first check runs.
    private int mGPSResult = -1;

    // True only after the lock-screen password matched during this foreground session. onStop and
    // logout clear it. While it is false, onBackPressed refuses to leave SecurityFragment.
    private boolean isAuth = false;
    // Read by the syncUser callbacks. When false, they open home through goHome. When true, a main
    // screen is assumed to be underneath, so they pop one screen, or call goHome when only one
    // back-stack entry remains.
    private boolean isOnHome = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // GCM setup runs before setContentView. If Play Services is missing and cannot be
        // installed, checkPlayServices calls finish(), and the rest of onCreate still runs in this
        // call.
        setupGCM();

        // ADJUST_RESIZE shrinks the window when the soft keyboard opens, so form fields in the
        // hosted fragments can stay visible above it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setContentView(R.layout.activity_main);
        trackScreen("", "app_entry");

        // The listener is registered before any fragment is added, so every later push or pop goes
        // through onBackStackChanged, which keeps the menu selection and visibility in step with
        // the screen on top.
        getFragmentManager().addOnBackStackChangedListener(this);
        setupView();

        // Handles a launch that came from a treatment or appointment alarm. Alarms that arrive
        // while this activity already exists are delivered through onNewIntent instead.
        verifyAlarms(getIntent());
    }

    @Override
    protected void setupView() {
        super.setupView();

        // Each of the five bottom-menu buttons calls one navigation method. onActivityResult
        // replays these same clicks with performClick when CalendarActivity returns a menu choice.
        btHomeSumar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goHome();
            }
        });
        btHomeJurnal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goJurnal();
            }
        });
        btHomeCalendar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goCalendar();
            }
        });
        btHomeSfaturi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goSfaturi();
            }
        });
        btHomeSetari.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goSetari();
            }
        });
        // The menu starts hidden because the first screens (loader, register, login, lock) fill
        // the container. Navigation methods and onBackStackChanged show it again.
        llMainMenu.setVisibility(View.GONE);
    }

    // Replaces the container with a new journal fragment and pushes it under the name "jurnal", so
    // Back returns to the previous screen instead of leaving the app. Each call adds another
    // entry, so repeated taps stack several journal entries.
    public void goJurnal(){
        getFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_NONE)
                .replace(R.id.container, JurnalFragment.newInstance(), "jurnal")
                .addToBackStack("jurnal").commit();
        llMainMenu.setVisibility(View.VISIBLE);
        setSelected(BT_JURNAL);
    }

    // The calendar is a separate activity, not a fragment. Progress is shown before it starts. Its
    // result code, one of the BT_GO_* values or SHOW_SECURITY_VIEW, is routed in onActivityResult
    // to the matching menu action. The calendar button is selected right away.
    public void goCalendar(){
        llMainMenu.setVisibility(View.VISIBLE);
        showProgress();
        Intent calendaru = new Intent(this, CalendarActivity.class);
        calendaru.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivityForResult(calendaru, CalendarActivity.REQUEST_CODE);
        setSelected(BT_CALENDAR);
    }

    // Same pattern as goJurnal: a fresh advice-category fragment is pushed under "sfaturi" and the
    // advice button is highlighted.
    public void goSfaturi(){
        llMainMenu.setVisibility(View.VISIBLE);
        getFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_NONE)
                .replace(R.id.container, AdvicesCatFragment.newInstance(), "sfaturi")
                .addToBackStack("sfaturi").commit();
        setSelected(BT_SFATURI);
    }

    // Same pattern as goJurnal: a fresh settings fragment is pushed under "setari" and the
    // settings button is highlighted.
    public void goSetari(){
        llMainMenu.setVisibility(View.VISIBLE);
        getFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_NONE)
                .replace(R.id.container, SettingsFragment.newInstance(), "setari")
                .addToBackStack("setari").commit();
        setSelected(BT_SETARI);
    }

    // Reads the stored registration id into LocalUtils.DEVICE_REG_ID. An empty result starts a
    // fresh registration in the background. It is empty when nothing was stored, or when the id
    // was stored under another app version.
    private void setupGCM(){
        mGContext = getApplicationContext();

        // Check device for Play Services APK. If check succeeds, proceed with
        //  GCM registration.
        if (checkPlayServices()) {
            mGcm = GoogleCloudMessaging.getInstance(this);
            LocalUtils.DEVICE_REG_ID = getRegistrationId(mGContext);

            if (LocalUtils.DEVICE_REG_ID.isEmpty()) {
                registerInBackground();
            }
        } else {
            Log.i(TAG, "No valid Google Play Services APK found.");
        }
    }

    /**
     * Registers the application with GCM servers asynchronously.
     * <p>
     * Stores the registration ID and the app versionCode in the application's
     * shared preferences.
     */
    private void registerInBackground() {
        // GCM register blocks on the network, so it runs in doInBackground. The id is assigned and
        // stored only after register returns. An IOException leaves DEVICE_REG_ID unchanged and
        // only reaches the log through onPostExecute.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg;
                try {
                    // Guard so the task still has a GCM instance if mGcm was not assigned by
                    // setupGCM.
                    if (mGcm == null) {
                        mGcm = GoogleCloudMessaging.getInstance(mGContext);
                    }
                    LocalUtils.DEVICE_REG_ID = mGcm.register("YOUR_GCM_SENDER_ID");
                    msg = "Device registered";

                    // The id is stored together with the current app version, so that
                    // getRegistrationId can later detect an app update and force a new
                    // registration.
                    sendRegistrationIdToBackend();
                    storeRegistrationId(mGContext, LocalUtils.DEVICE_REG_ID);
                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
                Log.i(TAG, "GCM Register: " + msg);
            }

        }.execute(null, null, null);
    }

    private void sendRegistrationIdToBackend() {
    }

    // Unregisters from GCM off the main thread. On success it stores an empty id under the current
    // version, so the next getRegistrationId finds no registration. sendToServer decides whether
    // the backend unregistration hook runs before the id is cleared.
    public void unregisterInBackground(final boolean sendToServer) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg;
                try {
                    if (mGcm == null) {
                        mGcm = GoogleCloudMessaging.getInstance(mGContext);
                    }

                    mGcm.unregister();

                    if(sendToServer)
                        sendUnRegistrationIdToBackend();

                    // The in-memory id is cleared only after unregister succeeded. An IOException
                    // keeps the old id both in memory and in preferences.
                    LocalUtils.DEVICE_REG_ID = "";
                    msg = "Device unregistered";

                    storeRegistrationId(mGContext, LocalUtils.DEVICE_REG_ID);
                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
                Log.i(TAG, "GCM Unregister: "  + msg);
            }

        }.execute(null, null, null);
    }

    private void sendUnRegistrationIdToBackend() {
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    private boolean checkPlayServices() {
        mGPSResult = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        // Any code other than SUCCESS returns false, and GCM is skipped for this launch. A
        // recoverable error also shows the resolution dialog. An unrecoverable one finishes the
        // activity.
        if (mGPSResult != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(mGPSResult)) {
                GooglePlayServicesUtil.getErrorDialog(mGPSResult, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(TAG, "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    // The context argument is used only to read the app version; the preferences come from
    // LocalUtils.getPrefMgr.
    private void storeRegistrationId(Context context, String regId) {
        final int appVersion = CommonUtils.getAppVersion(context);
        Log.i(TAG, "Saving regId on app version " + appVersion);
        // commit writes both keys synchronously in one edit, so the id and its version are always
        // saved together.
        LocalUtils.getPrefMgr().edit().putString(PROPERTY_REG_ID, regId).putInt(PROPERTY_APP_VERSION, appVersion).commit();
    }

    /**
     * Gets the current registration ID for application on GCM service, if there is one.
     *
     * @return registration ID, or empty string if there is no existing
     *         registration ID.
     */
    private String getRegistrationId(Context context) {
        final String registrationId = LocalUtils.getPrefMgr().getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Log.i(TAG, "Registration not found.");
            return "";
        }

        // Check if app was updated; if so, unregister and clear the registration ID.
        int registeredVersion = LocalUtils.getPrefMgr().getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = CommonUtils.getAppVersion(context);
        // A missing version key reads as Integer.MIN_VALUE, which differs from the current
        // version. An id saved without a version is therefore treated as stale, just like one
        // saved before an update.
        if (registeredVersion != currentVersion) {
            Log.i(TAG, "App version changed.");
            // The stale id is placed in DEVICE_REG_ID, and the unregister task clears it only
            // after it succeeds. Returning "" makes setupGCM start registerInBackground as well.
            LocalUtils.DEVICE_REG_ID = registrationId;
            unregisterInBackground(true);
            return "";
        }
        return registrationId;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Zero transitions suppress the resume animation, matching CalendarActivity, which is
        // started with FLAG_ACTIVITY_NO_ANIMATION.
        overridePendingTransition(0, 0);
        // The first resume opens the loader. A later resume comes either after a child activity
        // returned (mBackFromSleep set by onActivityResult) or after the app was in the
        // background. Only the background case shows the lock screen, which is logged as coming
        // back from the background.
        if(mFirstRun) {
            loadInitialData();
        }
        else {
            if(!mBackFromSleep) {
                trackScreen("", "app_out_backg");
                showSecurityView();
            }
            else
                mBackFromSleep = false;
        }


        // Cleared after the branch, so the first resume is the only one that calls loadInitialData
        // from here.
        mFirstRun = false;

        Log.d(TAG, "RESUMED");
        System.gc();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "STOP");
        trackScreen("", "app_in_backg");
        // Leaving the foreground drops authentication. The lock screen shown on the next resume
        // then cannot be dismissed with Back until the password is entered again.
        isAuth = false;

    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "PAUSED");

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "RESULTED");
        System.gc();
        // Marks that a child activity returned, so the onResume that follows skips the lock
        // screen. This covers both the loader and the calendar.
        mBackFromSleep = true;
        if(requestCode == LoaderActivity.REQUEST_CODE) {
            // After the loader, a user id below 0 together with no loaded user leads to
            // registration. Any other state goes to showSecurityView, which itself falls back to
            // login unless the id is positive and a user is loaded.
            if(LocalUtils.USER_ID < 0 && LocalUtils.LOADED_USER == null) {
                llMainMenu.setVisibility(View.GONE);
                getFragmentManager().beginTransaction()
                        .setCustomAnimations(R.animator.enter, R.animator.exit, R.animator.enter, R.animator.exit)
                        .replace(R.id.container, RegisterFragment.newInstance(), "register").addToBackStack("register")
                        .commit();
            }
            else
                showSecurityView();
        }
        else if(requestCode == CalendarActivity.REQUEST_CODE){
            // CalendarActivity reports the menu button tapped there through its result code.
            // performClick replays that tap, so the same listener code runs as for a tap in this
            // activity.
            switch(resultCode){
                case BT_GO_HOME: //summary
                    btHomeSumar.performClick();
                    break;
                case BT_GO_JURNAL: //jurnal
                    btHomeJurnal.performClick();
                    break;
                case BT_GO_CALENDAR: //calendar
                    btHomeCalendar.performClick();
                    break;
                case BT_GO_SFATURI: //advices
                    btHomeSfaturi.performClick();
                    break;
                case BT_GO_SETARI: //settings
                    btHomeSetari.performClick();
                    break;
                case SHOW_SECURITY_VIEW: //exit
                    showSecurityView();
                    break;
                default:
                    // Any other result code re-highlights the button that matches the fragment
                    // still in the container. Journal-related screens map to BT_JURNAL, advice
                    // screens to BT_SFATURI, settings screens to BT_SETARI, and anything else
                    // keeps BT_SUMAR.
                    Fragment frag = getFragmentManager().findFragmentById(R.id.container);
                    setSelected(BT_SUMAR);
                    if(!(frag instanceof JurnalFragment) && !(frag instanceof AddConsultatieFragment) && !(frag instanceof AddAppointmentFragment) && !(frag instanceof AddInvestigationFragment) && !(frag instanceof AddTreatmentFragment) && !(frag instanceof TreatmentsListFragment) && !(frag instanceof ViewAppointmentFragment) && !(frag instanceof ViewConsultationFragment) && !(frag instanceof InvestigationsFragment)) {
                        if ((frag instanceof AdvicesCatFragment) || (frag instanceof AdvicesFragment)) {
                            setSelected(BT_SFATURI);
                        } else if ((frag instanceof SettingsFragment) || (frag instanceof ChangePasswordFragment) || (frag instanceof PersonalSettingsFragment) || (frag instanceof NotificationsFragment) || (frag instanceof InfosFragment)) {
                            setSelected(BT_SETARI);
                        }
                    }
                    else
                        setSelected(BT_JURNAL);
            }
        }
    }

    // First registration step. It asks the server whether the email is free and opens step two,
    // carrying email and password, only when the status is true. A false status means the address
    // is taken. A null response or a network error shows the generic check message. Offline,
    // nothing is sent.
    public void checkEmail(final String email, final String password){
        if (CommonUtils.isOnline(getApplicationContext())) {
            showProgress();

            getRequestQueue().add(new CheckEmailRequest("http://api.example/ws/CheckEmailAvailability", email, new Response.Listener<GenericResponse>() {
                @Override
                public void onResponse(final GenericResponse response) {
                    hideProgress();

                    Log.d(TAG, "Check email availability: " + (response != null ? response.toString() : "none"));

                    if (response != null && response.getStatus()) {
                        getFragmentManager().beginTransaction()
                                .setCustomAnimations(R.animator.enter, R.animator.exit, R.animator.enter, R.animator.exit)
                                .replace(R.id.container, Register2Fragment.newInstance(email, password), "register2").addToBackStack("register2")
                                .commit();
                        llMainMenu.setVisibility(View.GONE);
                    } else if (response != null && !response.getStatus()) {
                        LocalUtils.showAlertDialog(MainActivity.this, getResources().getString(R.string.err_email_exists));
                    } else {
                        LocalUtils.showAlertDialog(MainActivity.this, getResources().getString(R.string.err_unknown_emailcheck));
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    hideProgress();

                    Log.e(TAG, "Error checking email availability: " + String.valueOf(error != null ? error.getMessage() : "none"));
                    LocalUtils.showAlertDialog(MainActivity.this, getResources().getString(R.string.err_unknown_emailcheck));
                }
            }));
        }
        else{
            LocalUtils.showAlertDialog(MainActivity.this, getResources().getString(R.string.err_register_offline));
        }
    }

    @Override
    public void onRegister(final String email, final String password) {
        checkEmail(email, password);
    }

    // Also reached through showLogin after the back stack has been emptied. The menu stays hidden
    // while login is shown.
    @Override
    public void onLoginClick() {
        llMainMenu.setVisibility(View.GONE);
        getFragmentManager().beginTransaction()
                .setCustomAnimations(R.animator.enter, R.animator.exit, R.animator.enter, R.animator.exit)
                .replace(R.id.container, LoginFragment.newInstance(true), "login").addToBackStack("login")
                .commit();
    }

    // Sends the new account with the last period date formatted as year-month-day in the device's
    // time zone. Calendar.MONTH is zero-based, hence the +1: MONTH 2 and DAY_OF_MONTH 5 become
    // "03" and "05".
    @Override
    public void onRegisterComplete(final long lastPeriodTimeMS, final int lastPeriodCycle, final int lastPeriodDuration, final String email, final String password) {
        if (CommonUtils.isOnline(getApplicationContext())) {
            showProgress();
            //sync register to server
            Calendar cdate = Calendar.getInstance();
            cdate.setTimeInMillis(lastPeriodTimeMS);
            int year = cdate.get(Calendar.YEAR);
            String month = String.format(Locale.US, "%02d", cdate.get((Calendar.MONTH)) + 1);
            String day = String.format(Locale.US, "%02d", cdate.get((Calendar.DAY_OF_MONTH)));

            RequestQueue requestQueue = getRequestQueue();
            RegisterNewAccountRequest request = new RegisterNewAccountRequest("http://api.example/ws/CreateProfile", email, password, year + "-" + month + "-" + day, lastPeriodCycle, lastPeriodDuration,
                    new Response.Listener<GenericResponse>() {
                        @Override
                        public void onResponse(GenericResponse response) {
                            Log.d(TAG, "Check email availability: " + (response != null ? response.toString() : "none"));

                            hideProgress();

                            // Success requires a true status and a map body holding user_id.
                            // afterUserData then builds the local user and journals, and its
                            // boolean picks the success or failure alert. A false status shows the
                            // server's own message.
                            if (response != null && response.getStatus() && response.getData() != null && response.getData() instanceof LinkedTreeMap) {
                                if(afterUserData(response, email, password, lastPeriodTimeMS, lastPeriodDuration, lastPeriodCycle))
                                    LocalUtils.showAlertDialog(MainActivity.this, getResources().getString(R.string.txt_account_create_ok));
                                else
                                    LocalUtils.showAlertDialog(MainActivity.this, getResources().getString(R.string.err_unknown_create_account));
                            } else if (response != null && !response.getStatus()) {
                                LocalUtils.showAlertDialog(MainActivity.this, response.getMessage());
                            } else {
                                LocalUtils.showAlertDialog(MainActivity.this, getResources().getString(R.string.err_unknown_create_account));
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    hideProgress();

                    Log.e(TAG, "Error creating new account: " + (error != null ? error.getMessage() : "none"));
                    LocalUtils.showAlertDialog(MainActivity.this, getResources().getString(R.string.err_unknown_create_account));
                }
            });
            requestQueue.add(request);
        } else {
            LocalUtils.showAlertDialog(MainActivity.this, getResources().getString(R.string.err_register_offline));
        }
    }

    // Returns without action when the menu is visible and SELECTED_MENU_ID equals 1. Otherwise it
    // either syncs first or rebuilds the home screen directly.
    public void goHome(){
        if(llMainMenu.getVisibility() != View.VISIBLE || 1 != SELECTED_MENU_ID){
            // A stale sync runs syncUser first. Because isOnHome is set to false, its callback
            // calls goHome again. By then LAST_SYNC_NS has just been stamped, so the second call
            // takes the else branch. Trace: last sync two hours ago → syncUser → callback → goHome
            // → home shown.
            if(System.currentTimeMillis() - LocalUtils.LAST_SYNC_NS > 3600000) { //1 ora = 60 x 60 x 1000
                isOnHome = false;
                syncUser();
            }
            else {
                if(LocalUtils.showSummaryLoading()) {
                    showProgress();
                }
                // Emptying the whole back stack first makes Home the only entry. Back from Home
                // then reaches the single-entry case in onBackPressed and finishes the activity.
                getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                getFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                        .replace(R.id.container, HomeFragment.newInstance(), "Home")
                        .addToBackStack("Home").commit();
                llMainMenu.setVisibility(View.VISIBLE);
                setSelected(BT_SUMAR);
                isOnHome = true;
            }
        }
    }

    // Shows the password lock for a loaded user with a positive id. An existing SecurityFragment
    // tagged "Security" is reused: the stack is popped up to and including its entry, and the same
    // instance is pushed back as the new top.
    private void showSecurityView(){
        if(LocalUtils.USER_ID > 0 && LocalUtils.LOADED_USER != null) {
            llMainMenu.setVisibility(View.GONE);
            Fragment fragment = getFragmentManager().findFragmentByTag("Security");
            if(fragment != null && fragment instanceof SecurityFragment){
                // popBackStackImmediate returns false when no back-stack entry carries that name.
                // A new instance is created in that case, because the tagged fragment is not on
                // the stack.
                boolean popped = getFragmentManager().popBackStackImmediate("Security", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                if(popped) {
                    getFragmentManager().beginTransaction()
                            .replace(R.id.container, fragment, "Security").addToBackStack("Security")
                            .commit();
                }
                else{
                    getFragmentManager().beginTransaction()
                            .replace(R.id.container, SecurityFragment.newInstance(), "Security").addToBackStack("Security")
                            .commit();
                }
            }
            else{
                getFragmentManager().beginTransaction()
                        .replace(R.id.container, SecurityFragment.newInstance(), "Security").addToBackStack("Security")
                        .commit();
            }
        }
        else {
            showLogin();
        }
    }

    @Override
    public void onBackStackChanged() {
        // Runs after every push and pop, so this is where the menu is shown and its button
        // re-selected for the fragment now on top. Fragments not listed leave the menu as it was,
        // and a null top does nothing.
        Fragment currFrag = getFragmentManager().findFragmentById(R.id.container);
        if(currFrag != null) {
            trackScreen(currFrag.getClass().getSimpleName(), "app_screen_entry");
            if (currFrag instanceof HomeFragment) {
                llMainMenu.setVisibility(View.VISIBLE);
                setSelected(BT_SUMAR);
                isOnHome = true;
            } else if (currFrag instanceof JurnalFragment) {
                llMainMenu.setVisibility(View.VISIBLE);
                setSelected(BT_JURNAL);
                // Refreshes only an already-created journal (isFirstRun false), so data edited on
                // the popped screen appears. Active tab 1 reloads consultations; any other tab
                // reloads appointments.
                if(!((JurnalFragment) currFrag).isFirstRun) {
                    if (((JurnalFragment) currFrag).getActiveTab() == 1)
                        ((JurnalFragment) currFrag).refreshConsults(true);
                    else
                        ((JurnalFragment) currFrag).refreshAppointments(true);
                }
                isOnHome = true;
            }
            else if ((currFrag instanceof AdvicesCatFragment) || (currFrag instanceof AdvicesFragment)) {
                llMainMenu.setVisibility(View.VISIBLE);
                setSelected(BT_SFATURI);
                isOnHome = true;
            }
            else if ((currFrag instanceof SettingsFragment) || (currFrag instanceof PersonalSettingsFragment) || (currFrag instanceof NotificationsFragment) || (currFrag instanceof InfosFragment) || (currFrag instanceof ChangePasswordFragment)) {
                llMainMenu.setVisibility(View.VISIBLE);
                setSelected(BT_SETARI);
                isOnHome = true;
            }
            else if (currFrag instanceof AddConsultatieFragment) {
                ((AddConsultatieFragment)currFrag).refreshExternals();
            }
            else if (currFrag instanceof TreatmentsListFragment) {
                // Same rule for the treatment list: only an instance returning from a child screen
                // refreshes its adapter.
                if(!((TreatmentsListFragment)currFrag).isFirstRun)
                    ((TreatmentsListFragment)currFrag).refreshAdapter();
            }
        }
    }

    @Override
    public void onLoginRequest(final String email, final String password) {
        if(getCurrentFocus() != null){
            CommonUtils.hideSoftKeyboard(this, getCurrentFocus());
        }

        if (CommonUtils.isOnline(getApplicationContext())) {

            showProgress();
            // Authentication only checks the credentials. getUserData then reads user_id from the
            // response body and loads the profile. A false status is reported as a bad login, and
            // a null response as an unknown error.
            getRequestQueue().add(new CheckLoginRequest("http://api.example/ws/AuthenticateUser", email, password, new Response.Listener<GenericResponse>() {
                @Override
                public void onResponse(final GenericResponse response) {
                    hideProgress();

                    Log.d(TAG, "Login: " + (response != null ? response.toString() : "none"));
                    if(response != null && response.getStatus()){
                        getUserData(response, email, password);
                    }
                    else if (response != null && !response.getStatus()){
                        LocalUtils.showAlertDialog(MainActivity.this, getResources().getString(R.string.err_bad_login));
                    }
                    else{
                        LocalUtils.showAlertDialog(MainActivity.this, getResources().getString(R.string.err_unknown_login));
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    hideProgress();

                    Log.e(TAG, "Login: " + String.valueOf(error != null ? error.getMessage() : "none"));
                    LocalUtils.showAlertDialog(MainActivity.this, getResources().getString(R.string.err_unknown_login) + ": " + error.getMessage());
                }
            }));
        }
        else{
            LocalUtils.showAlertDialog(MainActivity.this, getResources().getString(R.string.err_general_offline));
        }
    }

    // Sync variant used from onBackPressed. It does nothing without a loaded user and never
    // navigates afterwards. Every outcome, offline included, stamps LAST_SYNC_NS, so the next
    // check waits a full interval instead of retrying at once.
    private void syncUserEx(){
        if(LocalUtils.LOADED_USER != null) {
            if (CommonUtils.isOnline(getApplicationContext())) {
                showProgress();
                //get data to send
                final OutSyncDataModel userData = getSyncData();
                // A profile edited locally (is_sync 0) is pushed through its own request, queued
                // before the data sync request.
                if (LocalUtils.LOADED_USER.is_sync == 0)
                    updateUserToServer();
                getRequestQueue().add(new SyncUserRequest("http://api.example/ws/SyncProfile", LocalUtils.USER_ID, userData, new Response.Listener<SyncModel>() {
                    @Override
                    public void onResponse(SyncModel response) {
                        Log.d(TAG, "Login: " + (response != null ? response.toString() : "none"));

                        if (response != null && response.getStatus()) {
                            if(response.getData() != null) {
                                LocalUtils.APP_DISCLAIMER = response.getData().getDisclaimer();
                                LocalUtils.APP_INFO = response.getData().getInfo();
                                LocalUtils.saveUserData();
                                getDBHelper().syncToDb(response);
                                LocalUtils.saveUserData();
                                //set all sent data as sync=1
                                getDBHelper().setSynced(userData);
                            }

                            LocalUtils.LAST_SYNC_NS = System.currentTimeMillis();
                            hideProgress();
                        } else if (response != null && !response.getStatus()){
                            LocalUtils.LAST_SYNC_NS = System.currentTimeMillis();
                            hideProgress();
                        }
                        else {
                            LocalUtils.LAST_SYNC_NS = System.currentTimeMillis();
                            hideProgress();
                        }
                        hideProgress();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        LocalUtils.LAST_SYNC_NS = System.currentTimeMillis();
                        hideProgress();

                        Log.e(TAG, "Login: " + (error != null ? error.getMessage() : "none"));
                    }
                }));
            } else {
                LocalUtils.LAST_SYNC_NS = System.currentTimeMillis();
            }
        }
    }

    // Uploads unsynced local rows and stores the server data on success. In every outcome it then
    // continues navigation through the isOnHome rule. Reached from goHome when the sync is stale,
    // from lock-screen unlock, from login and from account creation. When online, LOADED_USER must
    // already be set, because is_sync is read without a check.
    private void syncUser(){
        if (CommonUtils.isOnline(getApplicationContext())) {
            showProgress();
            //get data to send
            final OutSyncDataModel userData = getSyncData();
            if(LocalUtils.LOADED_USER.is_sync == 0)
                updateUserToServer();
            getRequestQueue().add(new SyncUserRequest("http://api.example/ws/SyncProfile", LocalUtils.USER_ID, userData, new Response.Listener<SyncModel>() {
                @Override
                public void onResponse(SyncModel response) {
                    Log.d(TAG, "Login: " + (response != null ? response.toString() : "none"));

                    if(response != null && response.getStatus()){
                        if(response.getData() != null) {
                            LocalUtils.APP_DISCLAIMER = response.getData().getDisclaimer();
                            LocalUtils.APP_INFO = response.getData().getInfo();
                            LocalUtils.saveUserData();
                            getDBHelper().syncToDb(response);
                            LocalUtils.saveUserData();
                            //set all sent data as sync=1
                            getDBHelper().setSynced(userData);
                        }

                        // LAST_SYNC_NS is stamped on success, failure and network error alike, so
                        // a failing server is retried only after the interval has passed.
                        LocalUtils.LAST_SYNC_NS = System.currentTimeMillis();
                        hideProgress();
                    }
                    else if (response != null && !response.getStatus()){
                        LocalUtils.LAST_SYNC_NS = System.currentTimeMillis();
                        hideProgress();

                        Log.i(TAG, "Sync error: " + response.getMessage());
                    }
                    else{
                        LocalUtils.LAST_SYNC_NS = System.currentTimeMillis();
                        hideProgress();

                        Log.i(TAG, getResources().getString(R.string.err_unknown_sync));
                    }
                    hideProgress();

                    // Synced or not, the app goes on from here, as it does offline.
                    if(!isOnHome)
                        goHome();
                    else {
                        // If the lock screen was pushed on top of a main screen, isOnHome is still
                        // true. Back then pops the lock screen, which isAuth now allows, and
                        // reveals that screen. With one entry left, goHome rebuilds home.
                        llMainMenu.setVisibility(View.VISIBLE);
                        if(getFragmentManager().getBackStackEntryCount() > 1)
                            onBackPressed();
                        else
                            goHome();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    LocalUtils.LAST_SYNC_NS = System.currentTimeMillis();
                    hideProgress();

                    Log.e(TAG, "Sync error: " + (error != null ? error.getMessage() : "none"));
                    if(!isOnHome)
                        goHome();
                    else {
                        llMainMenu.setVisibility(View.VISIBLE);
                        if(getFragmentManager().getBackStackEntryCount() > 1)
                            onBackPressed();
                        else
                            goHome();
                    }
                }
            }));
        }
        else{
            // Offline, the same navigation runs at once. The stamp keeps goHome from calling
            // syncUser again in a loop.
            LocalUtils.LAST_SYNC_NS = System.currentTimeMillis();
            if(!isOnHome)
                goHome();
            else {
                llMainMenu.setVisibility(View.VISIBLE);
                if(getFragmentManager().getBackStackEntryCount() > 1)
                    onBackPressed();
                else
                    goHome();
            }
        }
    }

    // Pushes the profile; no user data is passed to the request constructor here. On success the
    // loaded user is marked synced with the current time and saved locally. Failures only log and
    // leave is_sync at 0, so the next sync tries again.
    private void updateUserToServer(){
        if (CommonUtils.isOnline(getApplicationContext())){
            getRequestQueue().add(new UpdateProfileRequest(new Response.Listener<GenericResponse>() {
                @Override
                public void onResponse(GenericResponse response) {
                    Log.d(TAG, "Login: " + (response != null ? response.toString() : "none"));

                    if(response != null && response.getStatus()){
                        LocalUtils.LOADED_USER.is_sync = 1;
                        LocalUtils.LOADED_USER.out_dts = strtotime.strtotime("now");
                        getDBHelper().getUserRD().createOrUpdate(LocalUtils.LOADED_USER);
                    }
                    else if (response != null && !response.getStatus()){
                        Log.e(TAG, "Update user to server error: " + response.getMessage());
                    }
                    else{
                        Log.e(TAG, "Update user to server error: " + getResources().getString(R.string.err_unknown_sync));
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(TAG, "UpdateProfiel: " + (error != null ? error.getMessage() : "none"));
                }
            }));
        }
        else{
            LocalUtils.showAlertDialog(MainActivity.this, getResources().getString(R.string.err_general_offline));
        }
    }

    // Collects every row of the current user with is_sync 0 from five tables, split into live
    // (is_deleted 0) and deleted (is_deleted 1) lists. Consultations, treatments and
    // investigations also require temporary 0, so drafts still being edited are not sent.
    // Appointments and calendar entries have no such filter. Each query has its own try, so a
    // failing table leaves only its own list unset.
    private OutSyncDataModel getSyncData(){
        OutSyncDataModel result = new OutSyncDataModel();
        try {
            QueryBuilder<DBAppointment, Integer> qba = getDBHelper().getAppointmentDB().queryBuilder();
            qba.where().eq("user_id", LocalUtils.USER_ID).and().eq("is_sync", 0).and().eq("is_deleted", 0);
            result.setAppointments(getDBHelper().getAppointmentDB().query(qba.prepare()));
        }
        catch(Exception e){
            e.printStackTrace();
        }
        try {
            QueryBuilder<DBCalendar, Integer> qbc = getDBHelper().getCalendarDB().queryBuilder();
            qbc.where().eq("user_id", LocalUtils.USER_ID).and().eq("is_sync", 0).and().eq("is_deleted", 0);
            result.setCalendar(getDBHelper().getCalendarDB().query(qbc.prepare()));
        }
        catch(Exception e){
            e.printStackTrace();
        }
        try {
            QueryBuilder<DBConsultation, Integer> qbx = getDBHelper().getConsultationDB().queryBuilder();
            qbx.where().eq("user_id", LocalUtils.USER_ID).and().eq("is_sync", 0).and().eq("is_deleted", 0).and().eq("temporary", 0);
            result.setConsultations(getDBHelper().getConsultationDB().query(qbx.prepare()));
        }
        catch(Exception e){
            e.printStackTrace();
        }
        try {
            QueryBuilder<DBTreatment, Integer> qbc = getDBHelper().getTreatmentDB().queryBuilder();
            qbc.where().eq("user_id", LocalUtils.USER_ID).and().eq("is_sync", 0).and().eq("is_deleted", 0).and().eq("temporary", 0);
            result.setTreatments(getDBHelper().getTreatmentDB().query(qbc.prepare()));
        }
        catch(Exception e){
            e.printStackTrace();
        }
        try {
            QueryBuilder<DBInvestigation, Integer> qbc = getDBHelper().getInvestigationDB().queryBuilder();
            qbc.where().eq("user_id", LocalUtils.USER_ID).and().eq("is_sync", 0).and().eq("is_deleted", 0).and().eq("temporary", 0);
            result.setInvestigations(getDBHelper().getInvestigationDB().query(qbc.prepare()));
        }
        catch(Exception e){
            e.printStackTrace();
        }
        try {
            QueryBuilder<DBConsultation, Integer> qbx = getDBHelper().getConsultationDB().queryBuilder();
            qbx.where().eq("user_id", LocalUtils.USER_ID).and().eq("is_sync", 0).and().eq("is_deleted", 1).and().eq("temporary", 0);
            result.setDeletedConsultations(getDBHelper().getConsultationDB().query(qbx.prepare()));
        }
        catch(Exception e){
            e.printStackTrace();
        }
        try {
            QueryBuilder<DBAppointment, Integer> qba = getDBHelper().getAppointmentDB().queryBuilder();
            qba.where().eq("user_id", LocalUtils.USER_ID).and().eq("is_sync", 0).and().eq("is_deleted", 1);
            result.setDeletedAppointments(getDBHelper().getAppointmentDB().query(qba.prepare()));
        }
        catch(Exception e){
            e.printStackTrace();
        }
        try {
            QueryBuilder<DBCalendar, Integer> qbc = getDBHelper().getCalendarDB().queryBuilder();
            qbc.where().eq("user_id", LocalUtils.USER_ID).and().eq("is_sync", 0).and().eq("is_deleted", 1);
            result.setDeletedCalendar(getDBHelper().getCalendarDB().query(qbc.prepare()));
        }
        catch(Exception e){
            e.printStackTrace();
        }
        try {
            QueryBuilder<DBTreatment, Integer> qbc = getDBHelper().getTreatmentDB().queryBuilder();
            qbc.where().eq("user_id", LocalUtils.USER_ID).and().eq("is_sync", 0).and().eq("is_deleted", 1).and().eq("temporary", 0);
            result.setDeletedTreatments(getDBHelper().getTreatmentDB().query(qbc.prepare()));
        }
        catch(Exception e){
            e.printStackTrace();
        }
        try {
            QueryBuilder<DBInvestigation, Integer> qbc = getDBHelper().getInvestigationDB().queryBuilder();
            qbc.where().eq("user_id", LocalUtils.USER_ID).and().eq("is_sync", 0).and().eq("is_deleted", 1).and().eq("temporary", 0);
            result.setDeletedInvestigations(getDBHelper().getInvestigationDB().query(qbc.prepare()));
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return result;
    }

    private void getUserData(final GenericResponse oldResponse, final String email, final String password){
        showProgress();
        //get other settings from server
        try {
            // user_id arrives either as a string or, from Gson's untyped map, as a Double, which
            // is rounded (42.0 becomes 42). Any other type, or a missing key, throws here, and
            // login stops with an alert before any request is sent.
            if (((LinkedTreeMap) oldResponse.getData()).get("user_id") instanceof String)
                LocalUtils.USER_ID = Integer.valueOf((String)((LinkedTreeMap) oldResponse.getData()).get("user_id"));
            else
                LocalUtils.USER_ID = (int)Math.round((double)((LinkedTreeMap) oldResponse.getData()).get("user_id"));
        } catch (Exception e) {
            e.printStackTrace();
            LocalUtils.showAlertDialog(MainActivity.this, "Invalid user id!");
            return;
        }

        getRequestQueue().add(new GetUserRequest("http://api.example/ws/GetUser", LocalUtils.USER_ID,
                new Response.Listener<UserModel>() {
                    @Override
                    public void onResponse(UserModel response) {
                        Log.d(TAG, "GetUser: " + (response != null ? response.toString() : "none"));

                        if(response != null && response.getStatus()){
                            if(response.getData() != null){
                                // The profile values below arrive as strings and are parsed with
                                // Integer.parseInt. A non-numeric value throws
                                // NumberFormatException inside this listener.
                                LocalUtils.saveUserData();
                                LocalUtils.LOADED_USER = new DBUser();
                                LocalUtils.LOADED_USER.email = email;
                                LocalUtils.LOADED_USER.password = password;
                                LocalUtils.LOADED_USER.id = LocalUtils.USER_ID;
                                LocalUtils.saveUserData();

                                LocalUtils.LOADED_USER.menstruation_last_date = response.getData().getMenstruationLastDate();
                                LocalUtils.LOADED_USER.menstruation_duration = Integer.parseInt(response.getData().menstruation_duration);
                                LocalUtils.LOADED_USER.menstruation_period = Integer.parseInt(response.getData().menstruation_period);
                                LocalUtils.LOADED_USER.appointment_alert = Integer.parseInt(response.getData().appointment_alert);
                                LocalUtils.LOADED_USER.hygiene_alert = Integer.parseInt(response.getData().hygiene_alert);
                                LocalUtils.LOADED_USER.menstruation_alert = Integer.parseInt(response.getData().menstruation_alert);
                                LocalUtils.LOADED_USER.treatment_alert = Integer.parseInt(response.getData().treatment_alert);
                                LocalUtils.LOADED_USER.is_sync = 1;
                                LocalUtils.LOADED_USER.out_dts = Calendar.getInstance().getTime();

                                // The user and a journal built from it are stored before syncUser,
                                // which then uploads pending rows and moves on to home.
                                getDBHelper().getUserRD().createOrUpdate(LocalUtils.LOADED_USER);
                                DBJurnal jurnal = new DBJurnal(LocalUtils.LOADED_USER);
                                getDBHelper().saveJurnal(jurnal);

                                syncUser();

                            }
                            else {
                                LocalUtils.showAlertDialog(MainActivity.this, "Empty user data received from server. Please try again!");
                                showLogin();
                            }
                            hideProgress();
                        }
                        else if (response != null && !response.getStatus()){
                            hideProgress();
                            LocalUtils.showAlertDialog(MainActivity.this, response.getMessage());
                            showLogin();
                        }
                        else{
                            hideProgress();
                            LocalUtils.showAlertDialog(MainActivity.this, getString(R.string.err_unknown_sync));
                            showLogin();
                        }
                        hideProgress();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hideProgress();

                Log.e(TAG, "GetUser: " + (error != null ? error.getMessage() : "none"));
                LocalUtils.showAlertDialog(MainActivity.this, getString(R.string.err_unknown_sync) + ": " + error.getMessage());
                showLogin();
            }
        }));
    }

    // Empties the whole back stack first. Back from login then reaches the single-entry case in
    // onBackPressed, which swaps in registration.
    private void showLogin(){
        getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        onLoginClick();
    }

    // Builds the local user from the registration form values; only user_id comes from the
    // response. Returns true once the user, the current journal and the previous-month journal are
    // saved and a sync is queued.
    private boolean afterUserData(final GenericResponse response, final String email, final String password, final long lastPeriodTimeMS, final int lastPeriodDuration, final int lastPeriodCycle) {
        int user_id = -1;
        try {
            if (((LinkedTreeMap) response.getData()).get("user_id") instanceof String)
                user_id = Integer.valueOf((String) ((LinkedTreeMap) response.getData()).get("user_id"));
            else
                user_id = (int) Math.round((double) ((LinkedTreeMap) response.getData()).get("user_id"));
            LocalUtils.USER_ID = user_id;
            LocalUtils.saveUserData();

            LocalUtils.LOADED_USER = new DBUser();
            LocalUtils.LOADED_USER.email = email;
            LocalUtils.LOADED_USER.password = password;
            LocalUtils.LOADED_USER.id = user_id;

            LocalUtils.LOADED_USER.menstruation_last_date = new Date(lastPeriodTimeMS);
            LocalUtils.LOADED_USER.menstruation_duration = lastPeriodDuration;
            LocalUtils.LOADED_USER.menstruation_period = lastPeriodCycle;
            LocalUtils.LOADED_USER.is_sync = 1;
            LocalUtils.LOADED_USER.out_dts = Calendar.getInstance().getTime();

            getDBHelper().getUserRD().createOrUpdate(LocalUtils.LOADED_USER);
            DBJurnal jurnal = new DBJurnal(LocalUtils.LOADED_USER);
            getDBHelper().saveJurnal(jurnal);

            //create jurnal for the previous month
            DBJurnal periodJurnal = new DBJurnal(LocalUtils.LOADED_USER);

            // The previous month is derived from the journal's menstruation date. MONTH 0 of year
            // Y becomes month 11 of year Y-1; MONTH 5 becomes 4 in the same year.
            Calendar cal = Calendar.getInstance();
            cal.setTime(periodJurnal.menstruation_date);
            int month = cal.get(Calendar.MONTH);
            int year = cal.get(Calendar.YEAR);
            month--;
            if(month < 0){
                month = 11;
                year--;
            }
            periodJurnal.month = month;
            periodJurnal.year = year;

            //move back one cycle
            cal.add(Calendar.DATE, -periodJurnal.menstruation_period);
            periodJurnal.menstruation_date = cal.getTime();
            //move back one more cycle if that still falls in the previous month
            cal.add(Calendar.DATE, -periodJurnal.menstruation_period);
            // Only the month number is compared, not the year.
            if(cal.get(Calendar.MONTH) == month)
                periodJurnal.menstruation_date = cal.getTime();
            getDBHelper().saveJurnal(periodJurnal);

            syncUser();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            LocalUtils.showAlertDialog(MainActivity.this, "Invalid user id!");
            return false;
        }
    }

    // Checks the entered text against the locally stored password. It returns false and hides
    // progress for a wrong or empty entry, so the fragment stays. isAuth is set before syncUser,
    // so the Back issued by syncUser's callback may leave the lock screen. With no loaded user,
    // the loader runs again instead.
    @Override
    public boolean onSecurityFragmentButtonPress(String text) {
        showProgress();
        if(getCurrentFocus() != null){
            CommonUtils.hideSoftKeyboard(this, getCurrentFocus());
        }

        if(!TextUtils.isEmpty(text) && LocalUtils.LOADED_USER != null){
            if(!text.equals(LocalUtils.LOADED_USER.password)){
                LocalUtils.showAlertDialog(this, getResources().getString(R.string.err_incorrect_password));
                hideProgress();
                return false;
            }
            isAuth = true;
            syncUser();
        }
        else if(LocalUtils.LOADED_USER == null){
            loadInitialData();
        }
        else if(TextUtils.isEmpty(text)) {
            LocalUtils.showAlertDialog(this, getResources().getString(R.string.err_invalid_password));
            hideProgress();
            return false;
        }

        return true;
    }

    private void loadInitialData(){
        // The loader's result comes back in onActivityResult under LoaderActivity.REQUEST_CODE,
        // which chooses between registration and the lock screen.
        startActivityForResult(new Intent(this, LoaderActivity.class), LoaderActivity.REQUEST_CODE);
    }

    @Override
    public void onForgotPassClick() {
        if(getCurrentFocus() != null){
            CommonUtils.hideSoftKeyboard(this, getCurrentFocus());
        }
        llMainMenu.setVisibility(View.GONE);
        getFragmentManager().beginTransaction()
                .setCustomAnimations(R.animator.enter, R.animator.exit, R.animator.enter, R.animator.exit)
                .replace(R.id.container, RecoverFragment.newInstance(), "recover_pass").addToBackStack("recover_pass")
                .commit();
    }

    @Override
    public void onRecoveryRequestClick(String email) {
        if(getCurrentFocus() != null){
            CommonUtils.hideSoftKeyboard(this, getCurrentFocus());
        }

        if (CommonUtils.isOnline(getApplicationContext())) {
            showProgress();
            // On success, the stored user and id are cleared and persisted before login is shown,
            // so the app holds no logged-in user afterwards. A false status means no account
            // exists for the email.
            getRequestQueue().add(new RecoverPasswordRequest("http://api.example/ws/RecoverPassword", email, new Response.Listener<GenericResponse>() {
                @Override
                public void onResponse(GenericResponse response) {
                    hideProgress();

                    Log.d(TAG, "Recover password: " + (response != null ? response.toString() : "none"));

                    if (response != null && response.getStatus()) {
                        //password recovered
                        LocalUtils.showAlertDialog(MainActivity.this, getString(R.string.txt_password_recovered));
                        llMainMenu.setVisibility(View.GONE);
                        LocalUtils.LOADED_USER = null;
                        LocalUtils.USER_ID = -1;
                        LocalUtils.saveUserData();
                        showLogin();
                    } else if (response != null && !response.getStatus()) {
                        LocalUtils.showAlertDialog(MainActivity.this, getResources().getString(R.string.err_not_an_account));
                    } else {
                        LocalUtils.showAlertDialog(MainActivity.this, getResources().getString(R.string.err_unknown_password_recovered));
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    hideProgress();

                    Log.e(TAG, "Error recovering password: " + String.valueOf(error != null ? error.getMessage() : "none"));
                    LocalUtils.showAlertDialog(MainActivity.this, getResources().getString(R.string.err_unknown_password_recovered));
                }
            }));
        }
        else{
            LocalUtils.showAlertDialog(MainActivity.this, getResources().getString(R.string.err_recovery_offline));
        }
    }

    @Override
    public void onBackPressed() {
        if(getCurrentFocus() != null){
            CommonUtils.hideSoftKeyboard(this, getCurrentFocus());
        }
        Log.d(TAG, "back pressed");
        Fragment frag = getFragmentManager().findFragmentById(R.id.container);
        if(frag != null) {
            Log.d(TAG, frag.getClass().getSimpleName());
            // The lock screen cannot be dismissed with Back until isAuth is set by a correct
            // password. This returns without popping or logging the exit.
            if(frag instanceof SecurityFragment && !isAuth)
                return;
            else
                trackScreen(frag.getClass().getSimpleName(), "app_screen_exit");

            // Uses the same one-hour threshold as goHome. The non-navigating syncUserEx runs here,
            // so leaving any screen can refresh data without changing the navigation below.
            if(System.currentTimeMillis() - LocalUtils.LAST_SYNC_NS > 3600000L){
                syncUserEx();
            }
            // Back from login, when login is the only entry, swaps in registration instead of
            // finishing the activity. The stack is cleared first, so registration becomes the
            // single entry.
            if(frag instanceof LoginFragment && getFragmentManager().getBackStackEntryCount() == 1){
                getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                getFragmentManager().beginTransaction()
                        .replace(R.id.container, RegisterFragment.newInstance(), "register").addToBackStack("register")
                        .commit();
                return;
            }
            else if(frag instanceof NotificationsFragment && LocalUtils.LOADED_USER != null){
                // Leaving notification settings marks the user unsynced with no out_dts, so the
                // next sync pushes the profile through updateUserToServer.
                LocalUtils.LOADED_USER.is_sync = 0;
                LocalUtils.LOADED_USER.out_dts = null;
                getDBHelper().getUserRD().update(LocalUtils.LOADED_USER);
            }
            else if(frag instanceof AddConsultatieFragment) {
                // Looks up the consultation by the id the fragment holds and passes it to
                // cleanupConsult. If no row has that id, nothing is done.
                DBConsultation consult = DatabaseHelper.getHelper(IxmeTec.getInstance()).getConsultationDB().queryForId(((AddConsultatieFragment)frag).getConsultId());
                if(consult != null){
                    DatabaseHelper.getHelper(IxmeTec.getInstance()).cleanupConsult(this, consult);
                }
            }
        }
        // With more than one entry, Back pops normally. The last entry finishes the activity
        // instead of leaving the container empty. If the framework pop throws, an immediate pop is
        // tried instead.
        if(getFragmentManager().getBackStackEntryCount() > 1) {
            try{
                super.onBackPressed();
            }
            catch(Exception e){
                e.printStackTrace();
                getFragmentManager().popBackStackImmediate();
            }
        }
        else{
            trackScreen("", "app_exit");
            finish();
        }

    }

    // Fetches the helper from the application instance on every call rather than keeping it on the
    // activity.
    public DatabaseHelper getDBHelper(){
        return DatabaseHelper.getHelper(IxmeTec.getInstance());
    }


    @Override
    public void onHomeRefreshClick() {

    }

    @Override
    public void onHomeRequestLogin() {
        showLogin();
    }

    @Override
    public void onAdvicesCatClick(int category_id) {
        if(getCurrentFocus() != null){
            CommonUtils.hideSoftKeyboard(this, getCurrentFocus());
        }

        // The tag and back-stack name include the category id, so each category opened gets its
        // own back-stack entry.
        getFragmentManager().beginTransaction()
                .replace(R.id.container, AdvicesFragment.newInstance(category_id), "advices_" + String.valueOf(category_id)).addToBackStack("advices_" + String.valueOf(category_id))
                .commit();
    }

    @Override
    public void onSettingsChangePassword() {
        if(getCurrentFocus() != null){
            CommonUtils.hideSoftKeyboard(this, getCurrentFocus());
        }
        // Settings sub-screens are pushed on top of settings, and onBackStackChanged keeps
        // BT_SETARI selected for each of them.
        getFragmentManager().beginTransaction()
                .replace(R.id.container, ChangePasswordFragment.newInstance(), "settings_change_password").addToBackStack("settings_change_password")
                .commit();
    }

    @Override
    public void onSettingsPersonals() {
        if(getCurrentFocus() != null){
            CommonUtils.hideSoftKeyboard(this, getCurrentFocus());
        }
        getFragmentManager().beginTransaction()
                .replace(R.id.container, PersonalSettingsFragment.newInstance(), "personal_settings").addToBackStack("personal_settings")
                .commit();
    }

    @Override
    public void onSettingsNotifications() {
        if(getCurrentFocus() != null){
            CommonUtils.hideSoftKeyboard(this, getCurrentFocus());
        }
        getFragmentManager().beginTransaction()
                .replace(R.id.container, NotificationsFragment.newInstance(), "settings_notifications").addToBackStack("settings_notifications")
                .commit();
    }

    @Override
    public void onSettingsDisclaimer() {
        if(getCurrentFocus() != null){
            CommonUtils.hideSoftKeyboard(this, getCurrentFocus());
        }
        getFragmentManager().beginTransaction()
                .setCustomAnimations(R.animator.enter, R.animator.exit, R.animator.enter, R.animator.exit)
                .replace(R.id.container, InfosFragment.newInstance(InfosFragment.INFO_TYPE_DISCLAIMER), "settings_disclaimer").addToBackStack("settings_disclaimer")
                .commit();
    }

    @Override
    public void onSettingsInfo() {
        if(getCurrentFocus() != null){
            CommonUtils.hideSoftKeyboard(this, getCurrentFocus());
        }
        getFragmentManager().beginTransaction()
                .setCustomAnimations(R.animator.enter, R.animator.exit, R.animator.enter, R.animator.exit)
                .replace(R.id.container, InfosFragment.newInstance(InfosFragment.INFO_TYPE_INFO), "settings_info").addToBackStack("settings_info")
                .commit();
    }

    @Override
    public void onSettingsLogout() {
        // Both flags are reset after LocalUtils.logout. The next sync callback then navigates
        // through goHome, and the lock screen blocks Back again. showLogin clears the back stack.
        LocalUtils.logout();
        isOnHome = false;
        isAuth = false;
        showLogin();
    }

    @Override
    public void onChangePasswordRequest(final String new_password) {
        if(getCurrentFocus() != null){
            CommonUtils.hideSoftKeyboard(this, getCurrentFocus());
        }


        // The change is applied locally first: the new password is saved as unsynced and then sent
        // together with the old one. Any server rejection or error puts the old password back, in
        // memory and in the database. A loaded user is required.
        if (CommonUtils.isOnline(getApplicationContext())) {
            final String old_pass = LocalUtils.LOADED_USER.password;
            LocalUtils.LOADED_USER.password = new_password;
            LocalUtils.LOADED_USER.out_dts = null;
            LocalUtils.LOADED_USER.is_sync = 0;
            // update returns the number of rows changed. 0 means the user row was not written, so
            // nothing is sent and the database alert is shown.
            if(getDBHelper().getUserRD().update(LocalUtils.LOADED_USER) > 0){
                // This second connectivity check covers a network drop after the first one. In
                // that case the new password stays local and unsynced, and LAST_SYNC_NS 0 makes
                // the next goHome or Back run a sync.
                if (CommonUtils.isOnline(this)) {
                    showProgress();

                    getRequestQueue().add(new ChangePasswordRequest(LocalUtils.LOADED_USER.id, old_pass, LocalUtils.LOADED_USER.password, new Response.Listener<GenericResponse>() {
                        @Override
                        public void onResponse(GenericResponse response) {
                            hideProgress();

                            Log.d(TAG, "Login: " + (response != null ? response.toString() : "none"));

                            if(response != null && response.getStatus()){
                                //password changed
                                LocalUtils.showAlertDialog(MainActivity.this, getResources().getString(R.string.txt_password_changed), getResources().getColor(R.color.half_trasp_white));
                                // Marked synced only after the server confirmed. onBackPressed
                                // then leaves the change-password screen.
                                LocalUtils.LOADED_USER.out_dts = Calendar.getInstance().getTime();
                                LocalUtils.LOADED_USER.is_sync = 1;
                                getDBHelper().getUserRD().update(LocalUtils.LOADED_USER);
                                onBackPressed();
                            }
                            else if (response != null && !response.getStatus()){
                                LocalUtils.LOADED_USER.password = old_pass;
                                getDBHelper().getUserRD().update(LocalUtils.LOADED_USER);
                                LocalUtils.showAlertDialog(MainActivity.this, response.getMessage());
                            }
                            else{
                                LocalUtils.LOADED_USER.password = old_pass;
                                getDBHelper().getUserRD().update(LocalUtils.LOADED_USER);
                                LocalUtils.showAlertDialog(MainActivity.this, getString(R.string.err_unknown_password_change));
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            hideProgress();

                            Log.e(TAG, "Login: " + (error != null ? error.getMessage() : "none"));
                            LocalUtils.LOADED_USER.password = old_pass;
                            getDBHelper().getUserRD().update(LocalUtils.LOADED_USER);
                            LocalUtils.showAlertDialog(MainActivity.this, getString(R.string.err_unknown_password_change) + ": " + error.getMessage());
                        }
                    }));
                }
                else{
                    LocalUtils.showAlertDialog(MainActivity.this, getResources().getString(R.string.txt_password_changed));
                    LocalUtils.LAST_SYNC_NS = 0;
                    onBackPressed();
                }
            }
            else{
                LocalUtils.showAlertDialog(MainActivity.this, getResources().getString(R.string.err_general_db_save));
            }
        }
        else{
            LocalUtils.showAlertDialog(MainActivity.this, getResources().getString(R.string.err_password_change_offline));
        }
    }

    @Override
    public void onPersonalSettingsSave(Date last_period, int durata_ciclului_in_zile, int durata_menstruatiei_in_zile) {
        if(getCurrentFocus() != null){
            CommonUtils.hideSoftKeyboard(this, getCurrentFocus());
        }
        //save to db local
        LocalUtils.LOADED_USER.menstruation_last_date = last_period;
        LocalUtils.LOADED_USER.menstruation_duration = durata_menstruatiei_in_zile;
        LocalUtils.LOADED_USER.menstruation_period = durata_ciclului_in_zile;
        LocalUtils.LOADED_USER.is_sync = 0;
        LocalUtils.LOADED_USER.out_dts = null;
        LocalUtils.LAST_SYNC_NS = 0;

        getDBHelper().getUserRD().createOrUpdate(LocalUtils.LOADED_USER);

        // getMenstrualDay is called before the journal is rebuilt from the updated user and saved.
        LocalUtils.getMenstrualDay();
        DBJurnal jurnal = new DBJurnal(LocalUtils.LOADED_USER);
        getDBHelper().saveJurnal(jurnal);

        onBackPressed();
    }

    @Override
    public void onAddConsultButtonClick(int consultId) {
        if(getCurrentFocus() != null){
            CommonUtils.hideSoftKeyboard(this, getCurrentFocus());
        }
        // A positive id opens the read-only ViewConsultationFragment under "edit_consult_<id>",
        // with progress shown first. 0 or below opens an empty AddConsultatieFragment under
        // "add_new_consult".
        String fragTag = "add_new_consult";
        if(consultId > 0)
            fragTag = "edit_consult_" + consultId;
        if(consultId > 0) {
            showProgress();
            getFragmentManager().beginTransaction()
                    .replace(R.id.container, ViewConsultationFragment.newInstance(consultId), fragTag).addToBackStack(fragTag)
                    .commit();
        }
        else {
            getFragmentManager().beginTransaction()
                    .replace(R.id.container, AddConsultatieFragment.newInstance(consultId), fragTag).addToBackStack(fragTag)
                    .commit();
        }
    }

    @Override
    public void onAddAppointmentButtonClick(int appointmentId) {
        if(getCurrentFocus() != null){
            CommonUtils.hideSoftKeyboard(this, getCurrentFocus());
        }
        // Same split as for consultations: a positive id opens the appointment view, and any other
        // value opens the add form.
        String fragTag = "add_new_appointment";
        if(appointmentId > 0)
            fragTag = "edit_appointment_for_" + appointmentId;
        if(appointmentId > 0)
            getFragmentManager().beginTransaction()
                    .replace(R.id.container, ViewAppointmentFragment.newInstance(appointmentId), fragTag).addToBackStack(fragTag)
                    .commit();
        else
            getFragmentManager().beginTransaction()
                    .replace(R.id.container, AddAppointmentFragment.newInstance(appointmentId), fragTag).addToBackStack(fragTag)
                    .commit();

    }

    @Override
    public void onSaveConsultatieClick(DBConsultation consult) {
        if(getCurrentFocus() != null){
            CommonUtils.hideSoftKeyboard(this, getCurrentFocus());
        }
        //save consultation data and apply its temporary data
        if(consult != null){
            // The row is saved and then read back by id, so applyTemporaryConsult works on the
            // stored state. LAST_SYNC_NS 0 forces a sync on the next goHome or Back.
            getDBHelper().getConsultationDB().createOrUpdate(consult);
            DBConsultation toTranslate = getDBHelper().getConsultationDB().queryForId(consult.id);
            getDBHelper().applyTemporaryConsult(toTranslate);
            LocalUtils.LAST_SYNC_NS = 0;
            LocalUtils.resetTreatmentUpdate();
            // onBackPressed also passes this consultation to cleanupConsult, after
            // applyTemporaryConsult has run. The pop is immediate, so findFragmentById already
            // returns the screen beneath it.
            onBackPressed();
            Fragment frag = getFragmentManager().findFragmentById(R.id.container);
            if(frag instanceof JurnalFragment)
                ((JurnalFragment)frag).refreshConsults(true);
        }

    }

    @Override
    public void onTreatmentAdd(DBConsultation consult) {
        if(getCurrentFocus() != null){
            CommonUtils.hideSoftKeyboard(this, getCurrentFocus());
        }
        if(consult != null){
            // The tag includes the consultation id, so treatment lists for different consultations
            // get separate back-stack entries.
            getFragmentManager().beginTransaction()
                    .replace(R.id.container, TreatmentsListFragment.newInstance(consult), "treatment_for_" + consult.id).addToBackStack("treatment_for_" + consult.id)
                    .commit();
        }
    }

    @Override
    public void onInvestigationAdd(DBConsultation consult) {
        if(getCurrentFocus() != null){
            CommonUtils.hideSoftKeyboard(this, getCurrentFocus());
        }
        if(consult != null){
            getFragmentManager().beginTransaction()
                    .replace(R.id.container, InvestigationsFragment.newInstance(consult), "investigation_for_" + consult.id).addToBackStack("investigation_for_" + consult.id)
                    .commit();
        }
    }

    @Override
    public void onAddAppointmentSave(DBAppointment appointment) {
        if(getCurrentFocus() != null){
            CommonUtils.hideSoftKeyboard(this, getCurrentFocus());
        }
        if(appointment != null){
            // The appointment is saved, its reminder alarm scheduled and the cached appointment
            // state reset. LAST_SYNC_NS 0 then forces a sync before the pop, and a journal now on
            // top reloads its appointments.
            getDBHelper().getAppointmentDB().createOrUpdate(appointment);
            LocalUtils.setAppointmentAlarm(this, appointment);
            LocalUtils.resetAppointmentUpdate();
            LocalUtils.LAST_SYNC_NS = 0;
            onBackPressed();
            Fragment frag = getFragmentManager().findFragmentById(R.id.container);
            if(frag instanceof JurnalFragment)
                ((JurnalFragment)frag).refreshAppointments(true);
        }
    }

    @Override
    public void onTreatmentItemAdd(DBConsultation consult, int treatmentId) {
        if(getCurrentFocus() != null){
            CommonUtils.hideSoftKeyboard(this, getCurrentFocus());
        }
        if(consult != null){
            getFragmentManager().beginTransaction()
                    .replace(R.id.container, AddTreatmentFragment.newInstance(consult, treatmentId), "add_treatment_for_" + consult.id + "_" + treatmentId).addToBackStack("add_treatment_for_" + consult.id + "_" + treatmentId)
                    .commit();
        }
    }

    @Override
    public void onTreatmentAddSave(DBTreatment treatment) {
        if(getCurrentFocus() != null){
            CommonUtils.hideSoftKeyboard(this, getCurrentFocus());
        }
        if(treatment != null){
            // addTreatmentEx returns an alert. The next alarm is scheduled only when an alert
            // exists and the treatment's notification is above 0.
            DBTAlert alert = getDBHelper().addTreatmentEx(treatment);
            LocalUtils.resetTreatmentUpdate();
            if(alert != null && treatment.notification > 0)
                LocalUtils.setNextAlert(this, alert);
            onBackPressed();
            Fragment frag = getFragmentManager().findFragmentById(R.id.container);
            if(frag instanceof TreatmentsListFragment)
                ((TreatmentsListFragment)frag).refreshAdapter();
        }
    }

    @Override
    public void onInvestigationItemAdd(DBConsultation consult, int investigationId) {
        if(getCurrentFocus() != null){
            CommonUtils.hideSoftKeyboard(this, getCurrentFocus());
        }
        if(consult != null){
            getFragmentManager().beginTransaction()
                    .replace(R.id.container, AddInvestigationFragment.newInstance(consult, investigationId), "add_investigation_for_" + consult.id + "_" + investigationId).addToBackStack("add_investigation_for_" + consult.id + "_" + investigationId)
                    .commit();
        }
    }

    @Override
    public void onConsultationEditClick(int consultation_id) {
        if(consultation_id > 0){
            getFragmentManager().beginTransaction()
                    .replace(R.id.container, AddConsultatieFragment.newInstance(consultation_id), "edit_consultation_for_" + consultation_id).addToBackStack("edit_consultation_for_" + consultation_id)
                    .commit();
        }
    }

    @Override
    public void onAppointmentEditClick(int appointment_id) {
        if(appointment_id > 0){
            getFragmentManager().beginTransaction()
                    .replace(R.id.container, AddAppointmentFragment.newInstance(appointment_id), "edit_appointment_for_" + appointment_id).addToBackStack("edit_appointment_for_" + appointment_id)
                    .commit();
        }
    }

    @Override
    public void onFragmentBackPressed() {
        if(getCurrentFocus() != null){
            CommonUtils.hideSoftKeyboard(this, getCurrentFocus());
        }
        onBackPressed();
    }

    @Override
    public void showFragmentLoading() {
        if(getCurrentFocus() != null){
            CommonUtils.hideSoftKeyboard(this, getCurrentFocus());
        }
        showProgress();
    }

    @Override
    public void hideFragmentLoading() {
        hideProgress();
    }

    @Override
    public void saveTmpConsultation(DBConsultation consult) {
        // Writes the draft consultation without leaving the screen and without touching
        // LAST_SYNC_NS.
        getDBHelper().getConsultationDB().createOrUpdate(consult);
    }

    @Override
    public void showKeyboard(EditText tex) {
        if(tex != null) {
            if (CommonUtils.showSoftKeyboardEx(this, tex))
                Log.d(TAG, "Keyboard shown");
            else
                Log.d(TAG, "Keyboard refuses to show");
        }
    }

    @Override
    public void onInvestigationSave(DBInvestigation investigation) {
        if(getCurrentFocus() != null){
            CommonUtils.hideSoftKeyboard(this, getCurrentFocus());
        }
        if(investigation != null) {
            // temporary 1 keeps this investigation out of getSyncData, which only sends
            // investigations with temporary 0.
            investigation.temporary = 1;
            getDBHelper().getInvestigationDB().createOrUpdate(investigation);
            onBackPressed();
            Fragment frag = getFragmentManager().findFragmentById(R.id.container);
            if (frag instanceof InvestigationsFragment)
                ((InvestigationsFragment) frag).refreshAdapter();
        }
    }

    // For a treatment alarm, it cancels the treatment's alarm when no alert for it has an in_dts
    // at or after now (ge includes now), then resets the cached treatment state. For an
    // appointment alarm, it shows the appointment's name. Missing extras read as 0 and are
    // ignored.
    private void verifyAlarms(Intent data){
        if(data != null && TreatmentAlarm.ACTION.equals(data.getAction()) && data.getExtras() != null){
            //check what treatment was launched here
            int treatment_id = data.getExtras().getInt(ARG_TREATMENT_ID, 0);
            if(treatment_id > 0){
                DBTreatment treatment = getDBHelper().getTreatmentDB().queryForId(treatment_id);
                if(treatment != null) {
                    //cancel the alarm if no alerts are left
                    QueryBuilder<DBTAlert, Integer> qb = getDBHelper().getAlertDB().queryBuilder();
                    try {
                        qb.where().eq("treatment_id", treatment_id)
                                .and().ge("in_dts", Calendar.getInstance().getTime());
                        List<DBTAlert> list = getDBHelper().getAlertDB().query(qb.prepare());
                        if(list == null || list.size() == 0) {
                            LocalUtils.cancelAlarm(this, treatment);
                        }
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    LocalUtils.resetTreatmentUpdate();
                }
            }
        }
        else if(data != null && AppointmentAlarm.ACTION.equals(data.getAction()) && data.getExtras() != null){
            int appointment_id = data.getExtras().getInt(MainActivity.ARG_APPOINTMENT_ID, 0);
            if(appointment_id > 0){
                DBAppointment appointment = getDBHelper().getAppointmentDB().queryForId(appointment_id);
                if(appointment != null){
                    LocalUtils.resetAppointmentUpdate();
                    LocalUtils.showAlertDialog(this, appointment.name);
                }
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent is not called, so getIntent() still returns the launch intent; verifyAlarms
        // receives the new intent directly.
        verifyAlarms(intent);
    }
}
