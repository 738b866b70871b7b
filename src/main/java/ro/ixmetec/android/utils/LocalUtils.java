package ro.ixmetec.android.utils;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Patterns;
import android.view.View;

import com.telvezo.utils.CommonUtils;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import ro.ixmetec.android.IxmeTec;
import ro.ixmetec.android.adapters.MonthViewPageDescriptor;
import ro.ixmetec.android.dbmodels.DBAdvice;
import ro.ixmetec.android.dbmodels.DBAppointment;
import ro.ixmetec.android.dbmodels.DBTAlert;
import ro.ixmetec.android.dbmodels.DBTreatment;
import ro.ixmetec.android.dbmodels.DBUser;
import ro.ixmetec.android.widget.CalendarRendering;

/**
 * State of the logged-in user and the helpers the screens share: dialogs, preferences, the
 * request parameters, the summary data and the reminder alarms.
 */
public class LocalUtils {

    /**
     * The logged-in user, or null when nobody is logged in. It is not kept in the preferences:
     * LoaderActivity reloads it from the database by USER_ID.
     */
    public static DBUser LOADED_USER = null;
    /**
     * -1 until someone logs in or registers.
     */
    public static int USER_ID = -1;
    /**
     * System.currentTimeMillis() of the last sync; 0 forces the next one.
     */
    public static long LAST_SYNC_NS = 0;
    /**
     * GCM registration id, set by MainActivity.setupGCM. Never null, it is sent as a request
     * parameter.
     */
    public static String DEVICE_REG_ID = "";
    public static String APP_DISCLAIMER = "";
    public static String APP_INFO = "";

    /**
     * Index = Calendar.MONTH. The same array the calendar pages use.
     */
    public static final String[] MONTH_NAMES = MonthViewPageDescriptor.MONTH_NAMES;
    /**
     * Index = Calendar.DAY_OF_WEEK - 1, so Sunday comes first.
     */
    public static final String[] DAYS_NAMES = new String[]{"duminică", "luni", "marţi", "miercuri", "joi",
            "vineri", "sâmbătă"};
    /**
     * Cycle lengths in days; each entry is read back with Integer.valueOf.
     */
    public static final String[] LASTING_P_CYCLE = new String[]{"20", "21", "22", "23", "24", "25", "26", "27",
            "28", "29", "30", "31", "32", "33", "34", "35"};
    /**
     * Menstruation lengths in days; each entry is read back with Integer.valueOf.
     */
    public static final String[] LASTING_P_DAYS = new String[]{"1", "2", "3", "4", "5", "6", "7"};

    public static final Pattern EMAIL_PATTERN = Patterns.EMAIL_ADDRESS;

    private static final String PREF_USER_ID = "user_id";
    private static final String PREF_APP_DISCLAIMER = "app_disclaimer";
    private static final String PREF_APP_INFO = "app_info";

    /**
     * Summary rows read from the database, rebuilt when they are flagged dirty, when another user
     * is logged in or when a sync finished since they were read.
     */
    private static List<DBTreatment> mHomeTreatments = null;
    private static boolean mTreatmentUpdate = true;
    private static int mTreatmentUser = -1;
    private static long mTreatmentSync = -1;
    private static List<DBAppointment> mHomeAppointments = null;
    private static boolean mAppointmentUpdate = true;
    private static int mAppointmentUser = -1;
    private static long mAppointmentSync = -1;

    /**
     * At most this many appointments are shown on the summary.
     */
    private static final int HOME_APPOINTMENTS = 3;

    public static SharedPreferences getPrefMgr() {
        return PreferenceManager.getDefaultSharedPreferences(IxmeTec.getInstance());
    }

    /**
     * Keeps USER_ID and the two texts of the last sync. Works with LOADED_USER null.
     */
    public static void saveUserData() {
        getPrefMgr().edit()
                .putInt(PREF_USER_ID, USER_ID)
                .putString(PREF_APP_DISCLAIMER, APP_DISCLAIMER)
                .putString(PREF_APP_INFO, APP_INFO)
                .commit();
    }

    /**
     * Reads back what saveUserData kept. DEVICE_REG_ID is left as setupGCM set it.
     */
    public static void loadUserData() {
        SharedPreferences prefs = getPrefMgr();
        USER_ID = prefs.getInt(PREF_USER_ID, -1);
        APP_DISCLAIMER = prefs.getString(PREF_APP_DISCLAIMER, "");
        APP_INFO = prefs.getString(PREF_APP_INFO, "");
    }

    /**
     * Forgets the logged-in user and stops that user's reminders. The rows stay in the database.
     */
    public static void logout() {
        if (USER_ID > 0) {
            Context context = IxmeTec.getInstance();
            DatabaseHelper helper = DatabaseHelper.getHelper(context);
            try {
                for (DBTreatment treatment : helper.getTreatmentDB().queryForEq("user_id", USER_ID)) {
                    cancelAlarm(context, treatment);
                }
                for (DBAppointment appointment : helper.getAppointmentDB().queryForEq("user_id", USER_ID)) {
                    cancelAppointment(context, appointment);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        LOADED_USER = null;
        USER_ID = -1;
        LAST_SYNC_NS = 0;
        resetTreatmentUpdate();
        resetAppointmentUpdate();
        saveUserData();
    }

    /**
     * Shows msg with a single OK button. Nothing is shown when the activity is gone or finishing.
     */
    public static void showAlertDialog(Activity activity, String msg) {
        buildAlertDialog(activity, msg);
    }

    /**
     * Same as showAlertDialog(Activity, String), with color as the dialog's background tint.
     */
    public static void showAlertDialog(Activity activity, String msg, int color) {
        AlertDialog dialog = buildAlertDialog(activity, msg);
        if (dialog != null && dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(color));
        }
    }

    private static AlertDialog buildAlertDialog(Activity activity, String msg) {
        if (activity == null || activity.isFinishing()) {
            return null;
        }
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setMessage(msg != null ? msg : "")
                .setPositiveButton(android.R.string.ok, null)
                .create();
        dialog.show();
        return dialog;
    }

    /**
     * Sets d as the background of v. The view's padding is not kept: the callers set it again.
     */
    @SuppressWarnings("deprecation")
    public static void setViewBkg(View v, Drawable d) {
        if (v == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            v.setBackground(d);
        } else {
            v.setBackgroundDrawable(d);
        }
    }

    /**
     * A new map on every call: the requests put their own keys into it. No value is null.
     */
    public static HashMap<String, String> getGeneralParams() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("platform", "android");
        params.put("app_version", String.valueOf(CommonUtils.getAppVersion(IxmeTec.getInstance())));
        params.put("device_id", DEVICE_REG_ID != null ? DEVICE_REG_ID : "");
        params.put("os_version", String.valueOf(Build.VERSION.RELEASE));
        params.put("device", String.valueOf(Build.MODEL));
        return params;
    }

    /**
     * The general params plus the screen, the event, the user and the time of the event.
     */
    public static HashMap<String, String> getTrackingData(String screen, String event) {
        HashMap<String, String> params = getGeneralParams();
        params.put("screen", screen != null ? screen : "");
        params.put("event", event != null ? event : "");
        params.put("user_id", String.valueOf(USER_ID));
        params.put("timestamp", String.valueOf(System.currentTimeMillis()));
        return params;
    }

    /**
     * Today's day in the current cycle of the logged-in user, 1..menstruation_period, counted as
     * the calendar does. 0 when there is no user, no last date or no cycle length.
     */
    public static long getMenstrualDay() {
        if (LOADED_USER == null || LOADED_USER.menstruation_last_date == null
                || LOADED_USER.menstruation_period <= 0) {
            return 0;
        }
        return CalendarRendering.cycleDay(LOADED_USER.menstruation_last_date, new Date(),
                LOADED_USER.menstruation_period);
    }

    /**
     * The phase of a cycle day, by the same rule as the calendar's cells; "" for day 0.
     */
    public static String getCalendarDayText(long day, int period, int duration) {
        if (day <= 0) {
            return "";
        }
        // The phases of CalendarRendering.phaseOf: 1 menstruation, 2 fertile, 3 maximum fertility.
        switch (CalendarRendering.phaseOf(day, period, duration)) {
            case 1:
                return "Perioada menstruală";
            case 2:
                return "Perioadă fertilă";
            case 3:
                return "Fertilitate maximă";
            default:
                return "Perioadă nefertilă";
        }
    }

    public static void resetTreatmentUpdate() {
        mTreatmentUpdate = true;
    }

    public static void resetAppointmentUpdate() {
        mAppointmentUpdate = true;
    }

    private static boolean isTreatmentUpdate() {
        return mTreatmentUpdate || mHomeTreatments == null || mTreatmentUser != USER_ID
                || mTreatmentSync != LAST_SYNC_NS;
    }

    private static boolean isAppointmentUpdate() {
        return mAppointmentUpdate || mHomeAppointments == null || mAppointmentUser != USER_ID
                || mAppointmentSync != LAST_SYNC_NS;
    }

    /**
     * True when the summary has to read the database again.
     */
    public static boolean showSummaryLoading() {
        return isTreatmentUpdate() || isAppointmentUpdate();
    }

    /**
     * The user's saved treatments that still have a dose to come, the next dose first.
     */
    public static List<DBTreatment> getHomeTreatments() {
        if (isTreatmentUpdate()) {
            List<DBTreatment> list = null;
            try {
                QueryBuilder<DBTreatment, Integer> qb = DatabaseHelper.getHelper(IxmeTec.getInstance())
                        .getTreatmentDB().queryBuilder();
                qb.where().eq("user_id", USER_ID).and().eq("is_deleted", 0).and().eq("temporary", 0)
                        .and().isNotNull("dstart");
                list = qb.query();
            } catch (SQLException e) {
                e.printStackTrace();
            }
            mHomeTreatments = (list != null) ? list : new ArrayList<DBTreatment>();
            mTreatmentUpdate = false;
            mTreatmentUser = USER_ID;
            mTreatmentSync = LAST_SYNC_NS;
        }
        // The next dose moves on with the clock, so the order is worked out on every call.
        final HashMap<DBTreatment, Date> hours = new HashMap<DBTreatment, Date>();
        List<DBTreatment> result = new ArrayList<DBTreatment>();
        for (DBTreatment treatment : mHomeTreatments) {
            Date hour = getFirstHourOfTreatment(treatment);
            if (hour != null) {
                hours.put(treatment, hour);
                result.add(treatment);
            }
        }
        Collections.sort(result, new Comparator<DBTreatment>() {
            @Override
            public int compare(DBTreatment a, DBTreatment b) {
                return hours.get(a).compareTo(hours.get(b));
            }
        });
        return result;
    }

    /**
     * The user's coming appointments, the nearest first, at most HOME_APPOINTMENTS of them. Each
     * has an in_dts.
     */
    public static List<DBAppointment> getHomeAppointments() {
        if (isAppointmentUpdate()) {
            List<DBAppointment> list = null;
            try {
                QueryBuilder<DBAppointment, Integer> qb = DatabaseHelper.getHelper(IxmeTec.getInstance())
                        .getAppointmentDB().queryBuilder();
                qb.where().eq("user_id", USER_ID).and().eq("is_deleted", 0).and().ge("in_dts", new Date());
                qb.orderBy("in_dts", true);
                list = qb.query();
            } catch (SQLException e) {
                e.printStackTrace();
            }
            mHomeAppointments = (list != null) ? list : new ArrayList<DBAppointment>();
            mAppointmentUpdate = false;
            mAppointmentUser = USER_ID;
            mAppointmentSync = LAST_SYNC_NS;
        }
        // Appointments that have passed since the rows were read are left out.
        Date now = new Date();
        List<DBAppointment> result = new ArrayList<DBAppointment>();
        for (DBAppointment appointment : mHomeAppointments) {
            if (appointment.in_dts != null && !appointment.in_dts.before(now)) {
                result.add(appointment);
                if (result.size() == HOME_APPOINTMENTS) {
                    break;
                }
            }
        }
        return result;
    }

    /**
     * The next dose at or after now, from the treatment's schedule: dose j of day k is at dstart +
     * k days + j * periodicity hours, and doses past midnight are dropped, as in
     * DatabaseHelper.addTreatment. Null when there is no start date or no dose left.
     */
    public static Date getFirstHourOfTreatment(DBTreatment treatment) {
        if (treatment == null || treatment.dstart == null) {
            return null;
        }
        Date now = new Date();
        int doses = Math.max(1, treatment.daily_quantity);
        Calendar day = Calendar.getInstance();
        day.setTime(treatment.dstart);
        for (int k = 0; k < treatment.duration; k++) {
            Calendar dose = (Calendar) day.clone();
            int date = dose.get(Calendar.DATE);
            for (int j = 0; j < doses; j++) {
                if (j > 0) {
                    dose.add(Calendar.HOUR_OF_DAY, treatment.periodicity);
                }
                if (dose.get(Calendar.DATE) != date) {
                    break;
                }
                if (!dose.getTime().before(now)) {
                    return dose.getTime();
                }
            }
            day.add(Calendar.DATE, 1);
        }
        return null;
    }

    /**
     * The text of one advice, a different one each day of the year; null when there is none.
     */
    public static String getHomeAdvice() {
        List<DBAdvice> list = null;
        try {
            QueryBuilder<DBAdvice, Integer> qb = DatabaseHelper.getHelper(IxmeTec.getInstance())
                    .getAdviceDB().queryBuilder();
            qb.where().eq("is_deleted", 0);
            qb.orderBy("id", true);
            list = qb.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if (list == null || list.size() == 0) {
            return null;
        }
        int day = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        return list.get(day % list.size()).text;
    }

    /**
     * Arms the reminder of an appointment at its time, replacing the one it had. An appointment
     * that is deleted, past, or whose user turned appointment reminders off gets none.
     */
    public static void setAppointmentAlarm(Context context, DBAppointment appointment) {
        if (context == null || appointment == null || appointment.id <= 0) {
            return;
        }
        if (appointment.in_dts == null || appointment.is_deleted != 0
                || appointment.in_dts.getTime() <= System.currentTimeMillis()
                || (LOADED_USER != null && LOADED_USER.appointment_alert <= 0)) {
            cancelAppointment(context, appointment);
            return;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(appointment.in_dts);
        String msg = String.format(Locale.US, "%s, %02d:%02d, %d %s",
                appointment.name != null ? appointment.name : "",
                cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE),
                cal.get(Calendar.DAY_OF_MONTH), MONTH_NAMES[cal.get(Calendar.MONTH)]);
        Intent intent = new Intent(context.getApplicationContext(), AppointmentAlarm.class);
        intent.putExtra("MSG", msg);
        intent.putExtra("ID", appointment.id);
        PendingIntent pi = PendingIntent.getBroadcast(context.getApplicationContext(), appointment.id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        setAlarm(context, appointment.in_dts.getTime(), pi);
    }

    public static void cancelAppointment(Context context, DBAppointment appointment) {
        if (context == null || appointment == null) {
            return;
        }
        cancelBroadcast(context, AppointmentAlarm.class, appointment.id);
    }

    /**
     * Arms the treatment's reminder at its earliest coming alert with status > 0, whichever of
     * its alerts is passed. A treatment has one alarm, so calling this for each of its alerts
     * gives the same result as calling it once. The treatment gets no alarm when its reminder is
     * off, it is deleted, the user turned treatment reminders off or no alert is left.
     */
    public static void setNextAlert(Context context, DBTAlert alert) {
        if (context == null || alert == null || alert.treatment == null) {
            return;
        }
        DBTreatment treatment = alert.treatment;
        if (treatment.notification <= 0 || treatment.is_deleted != 0
                || (LOADED_USER != null && LOADED_USER.treatment_alert <= 0)) {
            cancelAlarm(context, treatment);
            return;
        }
        DBTAlert next = null;
        try {
            QueryBuilder<DBTAlert, Integer> qb = DatabaseHelper.getHelper(IxmeTec.getInstance())
                    .getAlertDB().queryBuilder();
            qb.where().eq("treatment_id", treatment.id).and().gt("status", 0).and().gt("in_dts", new Date());
            qb.orderBy("in_dts", true);
            next = qb.queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if (next == null || next.in_dts == null) {
            cancelAlarm(context, treatment);
            return;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(next.in_dts);
        String msg = String.format(Locale.US, "%s, %02d:%02d",
                treatment.name != null ? treatment.name : "",
                cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
        Intent intent = new Intent(context.getApplicationContext(), TreatmentAlarm.class);
        intent.putExtra("MSG", msg);
        intent.putExtra("ID", treatment.id);
        PendingIntent pi = PendingIntent.getBroadcast(context.getApplicationContext(), treatment.id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        setAlarm(context, next.in_dts.getTime(), pi);
    }

    public static void cancelAlarm(Context context, DBTreatment treatment) {
        if (context == null || treatment == null) {
            return;
        }
        cancelBroadcast(context, TreatmentAlarm.class, treatment.id);
    }

    public static void cancelAlarm(Context context, ForeignCollection<DBTreatment> treatments) {
        if (context == null || treatments == null) {
            return;
        }
        CloseableIterator<DBTreatment> iterator = treatments.closeableIterator();
        try {
            while (iterator.hasNext()) {
                cancelAlarm(context, iterator.next());
            }
        } finally {
            try {
                iterator.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    private static void setAlarm(Context context, long when, PendingIntent pi) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            am.setExact(AlarmManager.RTC_WAKEUP, when, pi);
        } else {
            am.set(AlarmManager.RTC_WAKEUP, when, pi);
        }
    }

    /**
     * Cancels the alarm armed for receiver with that request code, if there is one. The extras do
     * not take part in the match.
     */
    private static void cancelBroadcast(Context context, Class<?> receiver, int requestCode) {
        Intent intent = new Intent(context.getApplicationContext(), receiver);
        PendingIntent pi = PendingIntent.getBroadcast(context.getApplicationContext(), requestCode, intent,
                PendingIntent.FLAG_NO_CREATE);
        if (pi != null) {
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            am.cancel(pi);
            pi.cancel();
        }
    }
}
