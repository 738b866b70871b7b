/*
 * Exercises the settings jobs of a signed-in app under Robolectric and checks what each leaves
 * behind: the user row and the month's journal row in the database, the armed alarms, the texts
 * shown, the login screen, and the PIN screen after a return. settings signs in with the PIN 2468
 * and opens the settings screen, the starting point of every test. alarms renders the shadow
 * AlarmManager's schedule as short receiver@time strings so whole lists compare with one
 * assertion. leaveAndReturn drives the activity through pause, stop, restart and resume to mimic
 * leaving the app.
 */
package ro.ixmetec.android;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ActivityReflector;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import ro.ixmetec.android.dbmodels.DBAppointment;
import ro.ixmetec.android.dbmodels.DBJurnal;
import ro.ixmetec.android.dbmodels.DBTAlert;
import ro.ixmetec.android.dbmodels.DBTreatment;
import ro.ixmetec.android.dbmodels.DBUser;
import ro.ixmetec.android.ui.LoginFragment;
import ro.ixmetec.android.ui.SecurityFragment;
import ro.ixmetec.android.ui.SettingsFragment;
import ro.ixmetec.android.utils.LocalUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;
import static ro.ixmetec.android.AppRun.alert;
import static ro.ixmetec.android.AppRun.click;
import static ro.ixmetec.android.AppRun.databaseHelper;
import static ro.ixmetec.android.AppRun.pickDate;
import static ro.ixmetec.android.AppRun.pickNumber;
import static ro.ixmetec.android.AppRun.screen;
import static ro.ixmetec.android.AppRun.text;

/** The settings jobs (cycle settings, reminder switches, disclaimer and info, log out) and the PIN asked on return. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    @Before
    public void setUp() throws Exception {
        // Each test begins from AppRun.freshProcess.
        AppRun.freshProcess();
    }

    private static MainActivity settings(String email) throws Exception {
        // The PIN set here is the one comingBackAsksForThePin later types to unlock.
        MainActivity app = AppRun.signedIn(email, "2468");
        click(app, R.id.btHomeSetari);
        assertTrue(screen(app) instanceof SettingsFragment);
        return app;
    }

    /** The armed alarms, as receiver@time. */
    private static List<String> alarms() {
        AlarmManager am = (AlarmManager) IxmeTec.getInstance().getSystemService(Context.ALARM_SERVICE);
        List<String> out = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
            // Strips the package from the receiver's class name, so a receiver class
            // AppointmentAlarm in any package becomes AppointmentAlarm, followed by "@" and the
            // trigger time in milliseconds.
            out.add(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().replaceAll(".*\\.", "")
                    + "@" + alarm.getTriggerAtMs());
        }
        return out;
    }

    /** The user leaves the app and comes back to it: MainActivity is paused and stopped, then restarted. */
    private static void leaveAndReturn(Activity a) {
        // ActivityReflector reaches the Activity's non-public lifecycle methods; they are called
        // in the platform's order, pause before stop and restart before resume.
        ActivityReflector life = reflector(ActivityReflector.class, a);
        life.getInstrumentation().callActivityOnPause(a);
        life.performStop(true, "stop()");
        life.performRestart(true);
        life.performResume(false, "resume()");
        AppRun.idle();
    }

    @Test
    public void personalSettingsAreSavedOnTheDevice() throws Exception {
        MainActivity app = settings("personal@example.com");
        click(app, R.id.btSettingsPersonal);
        Calendar day = Calendar.getInstance();
        // Forty days back, so the chosen cycle start may fall in an earlier month than today.
        day.add(Calendar.DATE, -40);
        click(app, R.id.btPersonalSettingsDataCiclu);
        pickDate(app, R.id.dpkPersonalSettingsDataMenstra, day.getTime());
        click(app, R.id.btPersonalSettingsDurataCiclu);
        pickNumber(app, R.id.npPersonalSettings, 31);
        click(app, R.id.btPersonalSettingsDurataMenstra);
        pickNumber(app, R.id.npPersonalSettings, 6);
        // The labels must show the picked numbers before saving.
        assertEquals("31", text(app, R.id.tvPersonalSettingsDurataCiclu));
        assertEquals("6", text(app, R.id.tvPersonalSettingsDurataMenstra));
        click(app, R.id.btPersonalSettingsSave);

        assertTrue(screen(app) instanceof SettingsFragment);
        DBUser user = databaseHelper().getUserRD().queryForId(LocalUtils.USER_ID);
        assertEquals(31, user.menstruation_period);
        assertEquals(6, user.menstruation_duration);
        Calendar saved = Calendar.getInstance();
        saved.setTime(user.menstruation_last_date);
        // Only the day of the year is compared, so the time of day stored with the date does not
        // matter.
        assertEquals(day.get(Calendar.DAY_OF_YEAR), saved.get(Calendar.DAY_OF_YEAR));
        // The journal row for the month and year of the chosen date must carry the same cycle
        // values.
        DBJurnal month = databaseHelper().getJurnal(day.get(Calendar.MONTH), day.get(Calendar.YEAR), user.id);
        assertEquals(31, month.menstruation_period);
        assertEquals(6, month.menstruation_duration);
        // The upload after saving finishes later, so the test waits until the user row is marked
        // synced.
        AppRun.waitFor(() -> databaseHelper().getUserRD().queryForId(LocalUtils.USER_ID).is_sync == 1);
    }

    @Test
    public void reminderSwitchesCancelAndSetTheAlarms() throws Exception {
        MainActivity app = settings("reminders@example.com");
        Calendar when = Calendar.getInstance();
        when.add(Calendar.DATE, 2);
        // The appointment, treatment and dose are written straight to the database, then armed
        // through LocalUtils as saving them does, all for the same instant two days ahead.
        DBAppointment visit = new DBAppointment();
        visit.name = "Control";
        visit.in_dts = when.getTime();
        visit.duser = LocalUtils.LOADED_USER;
        databaseHelper().getAppointmentDB().create(visit);
        DBTreatment pill = new DBTreatment();
        pill.name = "Pastila";
        pill.duser = LocalUtils.LOADED_USER;
        pill.dstart = when.getTime();
        databaseHelper().getTreatmentDB().create(pill);
        DBTAlert dose = new DBTAlert();
        dose.treatment = pill;
        dose.user = LocalUtils.LOADED_USER;
        dose.in_dts = when.getTime();
        databaseHelper().getAlertDB().create(dose);
        LocalUtils.setAppointmentAlarm(app, visit); // as saving them does
        LocalUtils.setNextAlert(app, dose);
        // The expected list has the appointment alarm first, then the treatment alarm, both at the
        // same millisecond.
        List<String> armed = Arrays.asList("AppointmentAlarm@" + when.getTimeInMillis(), "TreatmentAlarm@" + when.getTimeInMillis());
        assertEquals(armed, alarms());

        click(app, R.id.btSettingsNotifications);
        click(app, R.id.swNotificationsProgramare);
        click(app, R.id.swNotificationsTratament);
        // Turning both switches off cancels both alarms and stores both alert fields, checked here
        // as a single sum.
        assertEquals(new ArrayList<String>(), alarms());
        DBUser user = databaseHelper().getUserRD().queryForId(LocalUtils.USER_ID);
        assertEquals(0, user.appointment_alert + user.treatment_alert);

        click(app, R.id.swNotificationsProgramare);
        click(app, R.id.swNotificationsTratament);
        // Switching both back on re-arms the same two alarms at the same times.
        assertEquals(armed, alarms());
    }

    @Test
    public void disclaimerAndInfoShowTheTextsOfTheLastSync() throws Exception {
        MainActivity app = settings("texts@example.com");
        click(app, R.id.btSettingsDisclaimer);
        // The disclaimer must match exactly, including the three line breaks between its parts.
        assertEquals("Aplicația nu înlocuiește consultul medical.\n\n\nAtenție: informațiile din aplicație au caracter"
                + " informativ. Pentru orice problemă de sănătate adresați-vă medicului.", text(app, R.id.tvInfos));
        // Back returns to the settings screen so the info button can be clicked.
        click(app, R.id.btAllBack);
        click(app, R.id.btSettingsInfo);
        assertTrue(text(app, R.id.tvInfos).startsWith("IxmeTec v1.0\n\n\nJurnalul tău de sănătate"));
    }

    @Test
    public void logoutGoesToTheLoginScreen() throws Exception {
        MainActivity app = settings("logout@example.com");
        click(app, R.id.btSettingsLogout);
        assertTrue(screen(app) instanceof LoginFragment);
        // After logout USER_ID is -1, the same value StartTest sets for no signed-in user.
        assertEquals(-1, LocalUtils.USER_ID);
    }

    @Test
    public void comingBackAsksForThePin() throws Exception {
        MainActivity app = settings("pin@example.com");
        // Returning to the app must show the PIN screen before any other.
        leaveAndReturn(app);
        assertTrue(screen(app) instanceof SecurityFragment);

        // A wrong PIN shows the incorrect-password alert and keeps the PIN screen.
        AppRun.type(app, "1357", R.id.etSecurityPass1, R.id.etSecurityPass2, R.id.etSecurityPass3, R.id.etSecurityPass4);
        assertEquals(app.getString(R.string.err_incorrect_password), alert());
        assertTrue(screen(app) instanceof SecurityFragment);

        AppRun.type(app, "2468", R.id.etSecurityPass1, R.id.etSecurityPass2, R.id.etSecurityPass3, R.id.etSecurityPass4);
        // The right PIN leads back to settings; the wait allows the unlock to finish later.
        AppRun.waitFor(() -> screen(app) instanceof SettingsFragment);
    }
}
