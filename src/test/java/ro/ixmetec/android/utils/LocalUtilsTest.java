/*
 * Stores user 7, with a 28-day period and 5-day menstruation, in the database and in LocalUtils'
 * static fields. It then checks the cycle-day count and phase labels. It also checks that
 * treatment and appointment alarms are armed, replaced and cancelled as Robolectric's shadow
 * AlarmManager reports them.
 */
package ro.ixmetec.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import ro.ixmetec.android.IxmeTec;
import ro.ixmetec.android.dbmodels.DBAppointment;
import ro.ixmetec.android.dbmodels.DBTAlert;
import ro.ixmetec.android.dbmodels.DBTreatment;
import ro.ixmetec.android.dbmodels.DBUser;

@RunWith(RobolectricTestRunner.class)
public class LocalUtilsTest {

    private Context ctx;
    private DatabaseHelper db;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        ctx = IxmeTec.getInstance();
        db = DatabaseHelper.getHelper(ctx);
        alarms = shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE));
        DBUser user = new DBUser();
        user.id = 7;
        user.email = "ana@example.ro";
        user.menstruation_period = 28;
        user.menstruation_duration = 5;
        db.getUserRD().createOrUpdate(user);
        // LocalUtils reads the current user from these static fields; tearDown clears them so the
        // next test starts without a loaded user.
        LocalUtils.USER_ID = 7;
        LocalUtils.LOADED_USER = user;
    }

    @After
    public void tearDown() {
        LocalUtils.LOADED_USER = null;
        LocalUtils.USER_ID = -1;
    }

    /**
     * Builds a date daysFromToday days away at hour:00:00.000; the zeroed fields let alarm trigger
     * times be compared exactly, for example at(1, 8) is tomorrow at 08:00:00.000.
     */
    private static Date at(int daysFromToday, int hour) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, daysFromToday);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    @Test
    public void cycleDayAndPhaseTextOfTheSummary() {
        // Started 30 days ago, late in the evening: today is day 3 of a 28-day cycle.
        LocalUtils.LOADED_USER.menstruation_last_date = at(-30, 23);
        // 30 mod 28 is 2, plus 1 gives day 3; the 23:00 start means that before 23:00 only 29 full
        // days have passed, so this expects calendar dates to be counted.
        assertEquals(3, LocalUtils.getMenstrualDay());
        assertEquals("Perioada menstruală", LocalUtils.getCalendarDayText(3, 28, 5));
        // A last date in the future counts backwards: 2 days before it is day 27.
        LocalUtils.LOADED_USER.menstruation_last_date = at(2, 0);
        // Two days ahead gives -2, which wraps to 26 in a 28-day cycle; plus 1 gives day 27.
        assertEquals(27, LocalUtils.getMenstrualDay());
        assertEquals("Perioadă nefertilă", LocalUtils.getCalendarDayText(27, 28, 5));
        assertEquals("Fertilitate maximă", LocalUtils.getCalendarDayText(14, 28, 5));
        assertEquals("Perioadă fertilă", LocalUtils.getCalendarDayText(10, 28, 5));
        LocalUtils.LOADED_USER.menstruation_last_date = null;
        // With no last date the day is 0, and day 0 has an empty label.
        assertEquals(0, LocalUtils.getMenstrualDay());
        assertEquals("", LocalUtils.getCalendarDayText(0, 28, 5));
    }

    @Test
    public void treatmentReminderArmsTheEarliestDose() {
        DBTreatment t = new DBTreatment();
        t.name = "Algocalmin";
        t.duser = LocalUtils.LOADED_USER;
        t.dstart = at(1, 8);
        t.duration = 2;
        // Two doses a day, 8 hours apart, for 2 days, starting tomorrow at 08:00.
        t.daily_quantity = 2;
        t.periodicity = 8;
        DBTAlert first = db.addTreatmentEx(t);
        assertNotNull(first);

        // Every future alert is passed, as the reminders switch does: the earliest one stays armed.
        for (DBTAlert a : db.getAlertDB().queryForEq("treatment_id", t.id)) {
            // Each alert is passed in turn, yet only one alarm is expected to remain, at the
            // earliest dose.
            LocalUtils.setNextAlert(ctx, a);
        }
        List<ShadowAlarmManager.ScheduledAlarm> list = alarms.getScheduledAlarms();
        assertEquals(1, list.size());
        assertEquals(at(1, 8).getTime(), list.get(0).getTriggerAtMs());
        Intent fire = shadowOf(list.get(0).operation).getSavedIntent();
        assertEquals(TreatmentAlarm.class.getName(), fire.getComponent().getClassName());
        // The alarm's intent carries the treatment id, not the alert id, under "ID".
        assertEquals(t.id, fire.getIntExtra("ID", 0));
        assertEquals(at(1, 8), LocalUtils.getFirstHourOfTreatment(t));

        LocalUtils.cancelAlarm(ctx, t);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        // With treatment reminders off nothing is armed.
        LocalUtils.LOADED_USER.treatment_alert = 0;
        LocalUtils.setNextAlert(ctx, first);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void appointmentAlarmFollowsTheSwitchAndIsCancelled() {
        DBAppointment a = new DBAppointment();
        a.name = "Control";
        a.duser = LocalUtils.LOADED_USER;
        a.in_dts = at(3, 10);
        db.getAppointmentDB().create(a);
        LocalUtils.resetAppointmentUpdate();
        LocalUtils.setAppointmentAlarm(ctx, a);
        // An edit re-arms the same alarm instead of adding one.
        LocalUtils.setAppointmentAlarm(ctx, a);
        List<ShadowAlarmManager.ScheduledAlarm> list = alarms.getScheduledAlarms();
        assertEquals(1, list.size());
        assertEquals(at(3, 10).getTime(), list.get(0).getTriggerAtMs());
        Intent fire = shadowOf(list.get(0).operation).getSavedIntent();
        assertEquals(AppointmentAlarm.class.getName(), fire.getComponent().getClassName());
        assertEquals(a.id, fire.getIntExtra("ID", 0));
        assertTrue(fire.getStringExtra("MSG").startsWith("Control"));
        // The appointment three days ahead is expected among the home appointments.
        assertEquals(1, LocalUtils.getHomeAppointments().size());

        LocalUtils.cancelAppointment(ctx, a);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        LocalUtils.LOADED_USER.appointment_alert = 0;
        LocalUtils.setAppointmentAlarm(ctx, a);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        // A treatment that is over has no next dose.
        DBTreatment done = new DBTreatment();
        // Started 10 days ago and lasting 3 days, this treatment ended a week ago, so no first
        // hour is left.
        done.dstart = at(-10, 8);
        done.duration = 3;
        done.daily_quantity = 1;
        assertNull(LocalUtils.getFirstHourOfTreatment(done));
    }
}
