/*
 * Checks appointment and treatment reminders end to end under Robolectric: each test signs in,
 * creates records through the screens, finds the alarm armed for a given minute in the shadow
 * AlarmManager, fires its PendingIntent and reads the notification posted under the receiver's
 * NOTIFICATION_ID. The helpers at, setTime and alarmAt all work from the device's current clock,
 * so every expected time is relative to now rather than fixed. tap sends a notification's content
 * intent and hands the resulting intent to the open MainActivity through onNewIntent. AppRun.idle
 * after each send lets the main looper finish the receiver's work before anything is asserted.
 */
package ro.ixmetec.android;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ro.ixmetec.android.dbmodels.DBTAlert;
import ro.ixmetec.android.dbmodels.DBTreatment;
import ro.ixmetec.android.ui.AddTreatmentFragment;
import ro.ixmetec.android.ui.TreatmentsListFragment;
import ro.ixmetec.android.utils.AppointmentAlarm;
import ro.ixmetec.android.utils.DatabaseHelper;
import ro.ixmetec.android.utils.TreatmentAlarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Reminders of the journal: an appointment's and a treatment's alarm, its notification, and the tap on it. */
@RunWith(RobolectricTestRunner.class)
public class ReminderJobsTest {

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each test starts from AppRun.freshProcess before signing in
        // with its own account.
        AppRun.freshProcess();
    }

    @Test
    public void appointmentReminderRingsAndItsTapShowsTheAppointment() throws Exception {
        MainActivity app = AppRun.signedIn("programari@example.com", "2468");
        // Two and three days ahead, so both alarms lie in the future; their minutes differ, so
        // alarmAt can tell them apart.
        Date first = at(2, 10, 30), second = at(3, 9, 15);
        addAppointment(app, "Control ginecolog", first);
        addAppointment(app, "Ecografie", second);

        // Each appointment has its own alarm, at its time.
        ScheduledAlarm a1 = alarmAt(first), a2 = alarmAt(second);
        // Only the first alarm's target is checked: its saved intent must name the
        // AppointmentAlarm receiver.
        assertEquals(AppointmentAlarm.class.getName(), shadowOf(a1.operation).getSavedIntent().getComponent().getClassName());

        // Sending the operation delivers the intent as the alarm would; the idle then lets the
        // posted notification appear.
        a1.operation.send();
        AppRun.idle();
        assertTrue(shadowOf(notification(AppointmentAlarm.NOTIFICATION_ID)).getContentText().toString().startsWith("Control ginecolog"));
        // The screen it turned on goes dark again by itself.
        PowerManager.WakeLock screen = ShadowPowerManager.getLatestWakeLock();
        // The ring holds a wake lock; after 11 seconds of main-looper time it must have been
        // released, so the release is timed within that span.
        assertTrue(screen.isHeld());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertFalse(screen.isHeld());
        // The second rings while the first is still unseen: its notification takes the place and opens the second.
        a2.operation.send();
        AppRun.idle();
        // Both appointments post under the same id, so this read returns the second one, which has
        // replaced the first.
        Notification n = notification(AppointmentAlarm.NOTIFICATION_ID);
        assertTrue(shadowOf(n).getContentText().toString().startsWith("Ecografie"));
        tap(app, n);
        // The tap on the second notification must lead to the second appointment, reported by
        // AppRun.alert as its name.
        assertEquals("Ecografie", AppRun.alert());
    }

    @Test
    public void treatmentReminderRingsEachDoseOfItsSchedule() throws Exception {
        MainActivity app = AppRun.signedIn("tratamente@example.com", "1357");
        // Treatments are reached through a new consultation's form: Jurnal, add, then the
        // consultation's treatments list.
        AppRun.click(app, R.id.btHomeJurnal);
        AppRun.click(app, R.id.btJurnalAdd);
        ((EditText) app.findViewById(R.id.etConsultName)).setText("Control");
        AppRun.click(app, R.id.tvConsultTreatments);
        assertTrue(AppRun.screen(app) instanceof TreatmentsListFragment);
        AppRun.click(app, R.id.btTreatmentAdd);
        assertTrue(AppRun.screen(app) instanceof AddTreatmentFragment);

        // 2 doses a day, 6 hours apart, for 3 days, from tomorrow 08:00, with a reminder.
        ((EditText) app.findViewById(R.id.etTreatmentName)).setText("Algocalmin");
        // One NumberPicker serves quantity, frequency and duration; each button retargets it, so
        // its value is checked after every pick.
        NumberPicker picker = app.findViewById(R.id.npTreatment);
        AppRun.click(app, R.id.btTreatmentQuantity);
        AppRun.pickNumber(app, R.id.npTreatment, 2);
        assertEquals(2, picker.getValue());
        AppRun.click(app, R.id.btTreatmentFrequency);
        AppRun.pickNumber(app, R.id.npTreatment, 6);
        assertEquals(6, picker.getValue());
        AppRun.click(app, R.id.btTreatmentDuration);
        AppRun.pickNumber(app, R.id.npTreatment, 3);
        assertEquals(3, picker.getValue());
        // Tomorrow at 08:00, with seconds and milliseconds zero.
        Date start = at(1, 8, 0);
        AppRun.click(app, R.id.tvTreatmentDate);
        AppRun.pickDate(app, R.id.dpkTreatment, start);
        setTime(app, R.id.tvTreatmentTime, R.id.tpkTreatment, start);
        AppRun.click(app, R.id.ckTreatmentReminder);
        AppRun.click(app, R.id.btTreatmentSave);
        assertTrue(AppRun.screen(app) instanceof TreatmentsListFragment);

        DatabaseHelper db = AppRun.databaseHelper();
        DBTreatment t = db.getTreatmentDB().queryForEq("name", "Algocalmin").get(0);
        // The doses stored for this treatment, in ascending time order, so they line up with the
        // expected list.
        List<DBTAlert> alerts = db.getAlertDB().queryBuilder().orderBy("in_dts", true).where().eq("treatment_id", t.id).query();
        // Days 0, 1, 2 of the treatment, at the start hour and 6 hours later.
        List<String> doses = new ArrayList<>(), expected = new ArrayList<>();
        for (DBTAlert a : alerts) doses.add(MINUTE.format(a.in_dts));
        // Two doses a day from an 08:00 start, 6 hours apart, give 08:00 and 14:00 on days 1 to 3
        // from today: six entries, compared to the minute.
        for (int day = 1; day <= 3; day++) {
            expected.add(MINUTE.format(at(day, 8, 0)));
            expected.add(MINUTE.format(at(day, 14, 0)));
        }
        assertEquals(expected, doses);

        // The first dose is armed; it comes due (its time is moved to the past), rings and arms the next one.
        ScheduledAlarm alarm = alarmAt(at(1, 8, 0));
        // The real clock is not moved; instead the first dose's stored time is set a minute in the
        // past, so the receiver finds it due when the alarm fires now.
        DBTAlert due = alerts.get(0);
        due.in_dts = new Date(System.currentTimeMillis() - 60000);
        db.getAlertDB().update(due);
        alarm.operation.send();
        AppRun.idle();
        Notification n = notification(TreatmentAlarm.NOTIFICATION_ID);
        assertTrue(shadowOf(n).getContentText().toString().startsWith("Algocalmin"));
        // alarmAt asserts exactly one alarm at tomorrow 14:00, so ringing the first dose armed the
        // second; the returned alarm is not needed.
        alarmAt(at(1, 14, 0));

        // The tap opens the app's screen; doses are left, so the next one stays armed.
        Intent open = tap(app, n);
        // The content intent carries this action and the treatment's id; 0 is the fallback if the
        // extra were missing.
        assertEquals("TREATMENT_ALARM_DONE", open.getAction());
        assertEquals(t.id, open.getIntExtra(MainActivity.ARG_TREATMENT_ID, 0));
        assertTrue(AppRun.screen(app) instanceof TreatmentsListFragment);
        // After the tap the 14:00 alarm must still be the only one armed in that minute.
        alarmAt(at(1, 14, 0));
    }

    /**
     * Minute resolution, so stored dose times and expected times compare as text regardless of
     * seconds.
     */
    private static final SimpleDateFormat MINUTE = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);

    /**
     * Days are counted from today and the clock time is set afterwards; for example, at(1, 8, 0)
     * is tomorrow 08:00:00.000 in the default time zone, rolling into the next month when needed.
     */
    private static Date at(int days, int hour, int minute) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, days);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /** Jurnal → appointments tab → add → name, date, time → save. */
    private static void addAppointment(MainActivity app, String name, Date when) {
        // Starting from the home menu's Jurnal button lets it run from whatever screen the
        // previous save left.
        AppRun.click(app, R.id.btHomeJurnal);
        AppRun.click(app, R.id.btJurnalAppointmens);
        AppRun.click(app, R.id.btJurnalAdd);
        ((EditText) app.findViewById(R.id.etAppointmentName)).setText(name);
        AppRun.click(app, R.id.tvAppointmentDate);
        AppRun.pickDate(app, R.id.dpkAppointment, when);
        setTime(app, R.id.tvAppointmentTime, R.id.tpkAppointment, when);
        AppRun.click(app, R.id.btAppointmentSave);
    }

    /** Turns the wheels to the time; the hour goes one past first, so it changes even when it already shows. */
    private static void setTime(Activity a, int label, int picker, Date when) {
        // Clicking the label opens the TimePicker before its wheels are set.
        AppRun.click(a, label);
        Calendar cal = Calendar.getInstance();
        cal.setTime(when);
        TimePicker tp = a.findViewById(picker);
        // For an 08:00 target the hour goes to 09 and then back to 08, so a change is registered
        // even if 08 was showing; 23 wraps to 0.
        tp.setCurrentHour((cal.get(Calendar.HOUR_OF_DAY) + 1) % 24);
        tp.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
        tp.setCurrentMinute(cal.get(Calendar.MINUTE));
        AppRun.idle();
    }

    /** The one alarm armed in that minute. */
    private static ScheduledAlarm alarmAt(Date when) {
        // Alarms are read from the shadow of the AlarmManager taken from the application instance.
        AlarmManager am = (AlarmManager) IxmeTec.getInstance().getSystemService(Context.ALARM_SERVICE);
        ScheduledAlarm found = null;
        for (ScheduledAlarm s : shadowOf(am).getScheduledAlarms()) {
            // Both times are divided down to whole minutes, so a trigger at 08:00:30 still matches
            // 08:00; a second match fails the test.
            if (s.getTriggerAtMs() / 60000 == when.getTime() / 60000) {
                assertTrue("two alarms at " + when, found == null);
                found = s;
            }
        }
        assertTrue("no alarm at " + when, found != null);
        return found;
    }

    private static Notification notification(int id) {
        NotificationManager nm = (NotificationManager) IxmeTec.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification currently posted under that id; a missing one fails the test instead of
        // returning null.
        Notification n = shadowOf(nm).getNotification(id);
        assertTrue("no notification " + id, n != null);
        return n;
    }

    /** The tap: the notification's content intent opens MainActivity, already on top (singleTop), with it. */
    private static Intent tap(MainActivity app, Notification n) throws Exception {
        // The started activity intent is taken from the application's shadow, checked to target
        // MainActivity, then delivered by reflection because onNewIntent is protected.
        n.contentIntent.send();
        Intent open = shadowOf(IxmeTec.getInstance()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        ReflectionHelpers.callInstanceMethod(app, "onNewIntent", ClassParameter.from(Intent.class, open));
        AppRun.idle();
        return open;
    }
}

