/*
 * Stores the app's health records in a local SQLite database through ORMLite and keeps them in
 * step with a server. One shared helper is handed out by getHelper, and each call raises a usage
 * count that close lowers; the connection is closed only when that count falls to zero. DAOs for
 * each entity are created lazily and cached on the helper. syncToDb writes downloaded data, but a
 * row whose local is_sync is 0, meaning it has unsent local changes, is not overwritten. setSynced
 * applies the result of an upload, and the treatment methods turn a start time, dose count and
 * interval into stored alert rows.
 */
package ro.ixmetec.android.utils;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.telvezo.utils.strtotime;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import ro.ixmetec.android.R;
import ro.ixmetec.android.IxmeTec;
import ro.ixmetec.android.dbmodels.DBAdvice;
import ro.ixmetec.android.dbmodels.DBAppointment;
import ro.ixmetec.android.dbmodels.DBCalendar;
import ro.ixmetec.android.dbmodels.DBConsultation;
import ro.ixmetec.android.dbmodels.DBInvestigation;
import ro.ixmetec.android.dbmodels.DBJurnal;
import ro.ixmetec.android.dbmodels.DBTAlert;
import ro.ixmetec.android.dbmodels.DBTreatment;
import ro.ixmetec.android.dbmodels.DBUser;
import ro.ixmetec.android.models.OutSyncDataModel;
import ro.ixmetec.android.models.SyncAppointment;
import ro.ixmetec.android.models.SyncCalendar;
import ro.ixmetec.android.models.SyncConsultations;
import ro.ixmetec.android.models.SyncInvestigations;
import ro.ixmetec.android.models.SyncTreatment;
import ro.ixmetec.android.models.SyncModel;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    private static final String DATABASE_NAME = "ixmetec.db";
    /**
     * Raising this number makes Android call onUpgrade on the next open, and onUpgrade drops every
     * table, so all local rows are lost.
     */
    private static final int DATABASE_VERSION = 1;
    /**
     * The single shared instance. It is created on the first getHelper call and reused by every
     * later call.
     */
    private static DatabaseHelper mHelper = null;
    /**
     * Counts getHelper calls not yet matched by close. It must stay balanced, or the connection
     * closes while still in use or never closes at all.
     */
    private static final AtomicInteger usageCounter = new AtomicInteger(0);
    /**
     * DAO caches, each filled on first use by its getter. The fields are reset to null when the
     * helper finally closes, so the next getter call builds a fresh DAO.
     */
    private RuntimeExceptionDao<DBUser, Integer> userRD = null;
    private RuntimeExceptionDao<DBAdvice, Integer> adviceDB = null;
    private RuntimeExceptionDao<DBAppointment, Integer> appointmentDB = null;
    private RuntimeExceptionDao<DBCalendar, Integer> calendarDB = null;
    private RuntimeExceptionDao<DBConsultation, Integer> consultationDB = null;
    private RuntimeExceptionDao<DBInvestigation, Integer> investigationDB = null;
    private RuntimeExceptionDao<DBTreatment, Integer> treatmentDB = null;
    private RuntimeExceptionDao<DBTAlert, Integer> alertDB = null;
    private RuntimeExceptionDao<DBJurnal, Integer> jurnalDB = null;

    /**
     * A public constructor builds a helper outside the shared instance and outside the usage
     * count; getHelper is the counted path.
     */
    public DatabaseHelper(final Context context) {
        // The raw resource holds ORMLite's table configuration, so ORMLite can build DAOs from
        // that file and not from annotations at run time.
        super(context, DATABASE_NAME, null, DATABASE_VERSION, R.raw.ormlite_config);
    }

    /**
     * Synchronized so that two threads cannot both see null and create two helpers. Only the first
     * call's context is used; later contexts are ignored. Every call must be paired with one
     * close().
     */
    public synchronized static DatabaseHelper getHelper(final Context context) {
        if (mHelper == null) {
            mHelper = new DatabaseHelper(context);
        }
        usageCounter.incrementAndGet();
        return mHelper;
    }

    /**
     * Creates all nine tables on a fresh database. A SQLException is logged and rethrown
     * unchecked, so the database open fails and is not left half built.
     */
    @Override
    public void onCreate(final SQLiteDatabase db, final ConnectionSource connectionSource) {
        try {
            Log.i(DatabaseHelper.class.getName(), "onCreate");
            TableUtils.createTable(connectionSource, DBUser.class);
            TableUtils.createTable(connectionSource, DBAdvice.class);
            TableUtils.createTable(connectionSource, DBAppointment.class);
            TableUtils.createTable(connectionSource, DBCalendar.class);
            TableUtils.createTable(connectionSource, DBConsultation.class);
            TableUtils.createTable(connectionSource, DBInvestigation.class);
            TableUtils.createTable(connectionSource, DBTreatment.class);
            TableUtils.createTable(connectionSource, DBTAlert.class);
            TableUtils.createTable(connectionSource, DBJurnal.class);
        } catch (final SQLException e) {
            Log.e(DatabaseHelper.class.getName(), "Can't create database", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Returning true here would make onUpgrade skip its drop-and-recreate step and keep the
     * existing tables.
     */
    private boolean doSpecialUpgrade(final SQLiteDatabase db, final ConnectionSource connectionSource,
                                     int oldVersion, int newVersion) {
        return false;
    }

    /**
     * Android calls this when the stored schema version is lower than DATABASE_VERSION. A failure
     * is rethrown unchecked, so the open fails.
     */
    @Override
    public void onUpgrade(final SQLiteDatabase db, final ConnectionSource connectionSource, int oldVersion,
                          int newVersion) {
        try {
            Log.i(DatabaseHelper.class.getName(), "onUpgrade");
            // doSpecialUpgrade always returns false. Every version change therefore
            // drops and recreates all tables, losing local data. Tables are dropped in the reverse
            // of the order onCreate creates them. The true flag ignores errors such as a missing
            // table.
            if (!doSpecialUpgrade(db, connectionSource, oldVersion, newVersion)) {
                TableUtils.dropTable(connectionSource, DBJurnal.class, true);
                TableUtils.dropTable(connectionSource, DBTAlert.class, true);
                TableUtils.dropTable(connectionSource, DBTreatment.class, true);
                TableUtils.dropTable(connectionSource, DBInvestigation.class, true);
                TableUtils.dropTable(connectionSource, DBConsultation.class, true);
                TableUtils.dropTable(connectionSource, DBCalendar.class, true);
                TableUtils.dropTable(connectionSource, DBAppointment.class, true);
                TableUtils.dropTable(connectionSource, DBAdvice.class, true);
                TableUtils.dropTable(connectionSource, DBUser.class, true);
                onCreate(db, connectionSource);
            }
        } catch (final SQLException e) {
            Log.e(DatabaseHelper.class.getName(), "Can't drop databases", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Each getter below follows the same lazy pattern. The first call asks ORMLite for a
     * RuntimeExceptionDao, which turns SQLExceptions into unchecked exceptions, and later calls
     * return the cached one.
     */
    public RuntimeExceptionDao<DBUser, Integer> getUserRD() {
        if (userRD == null) {
            userRD = getRuntimeExceptionDao(DBUser.class);
        }
        return userRD;
    }

    public RuntimeExceptionDao<DBJurnal, Integer> getJurnalDB() {
        if (jurnalDB == null) {
            jurnalDB = getRuntimeExceptionDao(DBJurnal.class);
        }
        return jurnalDB;
    }

    public RuntimeExceptionDao<DBAdvice, Integer> getAdviceDB() {
        if (adviceDB == null) {
            adviceDB = getRuntimeExceptionDao(DBAdvice.class);
        }
        return adviceDB;
    }

    public RuntimeExceptionDao<DBAppointment, Integer> getAppointmentDB() {
        if (appointmentDB == null) {
            appointmentDB = getRuntimeExceptionDao(DBAppointment.class);
        }
        return appointmentDB;
    }

    public RuntimeExceptionDao<DBCalendar, Integer> getCalendarDB() {
        if (calendarDB == null) {
            calendarDB = getRuntimeExceptionDao(DBCalendar.class);
        }
        return calendarDB;
    }

    public RuntimeExceptionDao<DBConsultation, Integer> getConsultationDB() {
        if (consultationDB == null) {
            consultationDB = getRuntimeExceptionDao(DBConsultation.class);
        }
        return consultationDB;
    }

    public RuntimeExceptionDao<DBInvestigation, Integer> getInvestigationDB() {
        if (investigationDB == null) {
            investigationDB = getRuntimeExceptionDao(DBInvestigation.class);
        }
        return investigationDB;
    }

    public RuntimeExceptionDao<DBTreatment, Integer> getTreatmentDB() {
        if (treatmentDB == null) {
            treatmentDB = getRuntimeExceptionDao(DBTreatment.class);
        }
        return treatmentDB;
    }

    public RuntimeExceptionDao<DBTAlert, Integer> getAlertDB() {
        if (alertDB == null) {
            alertDB = getRuntimeExceptionDao(DBTAlert.class);
        }
        return alertDB;
    }

    /**
     * Deletes every alert row linked to the treatment in one statement. It does nothing when the
     * treatment is null or its loaded alerts collection is empty. Errors are printed and
     * swallowed.
     */
    public void deleteTreatmentAlert(DBTreatment treatment) {
        if (treatment != null) {
            if (treatment.alerts != null && treatment.alerts.size() > 0) {
                try {
                    DeleteBuilder<DBTAlert, Integer> qd = getAlertDB()
                            .deleteBuilder();
                    // The match is on the foreign key column by treatment id, so alerts are
                    // removed even if the in-memory collection is stale.
                    qd.where().eq("treatment_id", treatment.id);
                    qd.delete();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Looks up the journal row for one month, year and user. It returns null both when no row
     * matches and when the query fails.
     */
    public DBJurnal getJurnal(int month, int year, int user_id) {
        DBJurnal result = null;
        QueryBuilder<DBJurnal, Integer> qb = getJurnalDB().queryBuilder();
        try {
            qb.where().eq("month", month).and().eq("year", year).and()
                    .eq("user_id", user_id);
            result = getJurnalDB().queryForFirst(qb.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The SQL narrows only by year and user, and the month limits are applied in memory. For
     * 2023-11 to 2025-02 it keeps 2023 rows with month 11 or later, 2025 rows with month 2 or
     * earlier, and every 2024 row; for 2024-03 to 2024-05, the 2024 rows of months 3 to 5. Returns null when the query gives no rows or fails.
     */
    public List<DBJurnal> getJurnalsBetween(int year_start, int month_start,
                                            int year_end, int month_end, int user_id) {
        List<DBJurnal> result = null;
        QueryBuilder<DBJurnal, Integer> qb = getJurnalDB().queryBuilder();
        try {
            // between is inclusive at both ends, so the start and end years both come back and the
            // month limits below are applied to them.
            qb.where().between("year", year_start, year_end).and()
                    .eq("user_id", user_id);
            List<DBJurnal> list = getJurnalDB().query(qb.prepare());
            if (list != null && list.size() > 0) {
                result = new ArrayList<DBJurnal>();
                for (DBJurnal a : list) {
                    // This branch covers the start year. When start and end year are the same, the
                    // a.year < year_end test fails, so the month must also be at most month_end;
                    // that gives the 2024-03 to 2024-05 case.
                    if (a.year == year_start && a.month >= month_start && (a.year < year_end || a.month <= month_end)) {
                        result.add(a);
                    } else {
                        // This branch covers the end year, and only when it is a later year than
                        // the start. The same-year case is left wholly to the branch above, so a
                        // row is never admitted twice.
                        if (a.year == year_end && a.month <= month_end && a.year > year_start) {
                            result.add(a);
                        } else {
                            // Years strictly between start and end are kept in full. Rows of the
                            // start or end year that fail their month test fall through here and
                            // are dropped.
                            if (a.year != year_start && a.year != year_end) {
                                result.add(a);
                            }
                        }
                    }
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Keeps at most one journal per month, year and user. jurnal.duser must be set; its id is read
     * without a null check.
     */
    public void saveJurnal(DBJurnal jurnal) {
        if (jurnal != null) {
            QueryBuilder<DBJurnal, Integer> qb = getJurnalDB().queryBuilder();
            try {
                qb.where().eq("month", jurnal.month).and()
                        .eq("year", jurnal.year).and()
                        .eq("user_id", jurnal.duser.id);
                DBJurnal existing = getJurnalDB().queryForFirst(qb.prepare());
                if (existing != null) {
                    // Copying the existing id makes the createOrUpdate below update that row and
                    // not insert a second row for the same month.
                    jurnal.id = existing.id;
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            // This runs even if the lookup failed. The journal's own id then decides between
            // insert and update.
            getJurnalDB().createOrUpdate(jurnal);
        }
    }

    /**
     * Turns the temporary investigations and treatments of a consultation into permanent ones by
     * clearing the temporary flag and saving each changed row. Rows already at 0 are not written.
     */
    public void applyTemporaryConsult(DBConsultation consultation) {
        if (consultation != null) {
            if ((consultation.dinvestigations != null && consultation.dinvestigations.size() > 0) ||
                    (consultation.dtreatments != null && consultation.dtreatments.size() > 0)) {
                CloseableIterator<DBInvestigation> iterator = consultation.dinvestigations.closeableIterator();
                try {
                    while (iterator.hasNext()) {
                        DBInvestigation investigation = iterator.next();
                        if (investigation != null && investigation.temporary > 0) {
                            investigation.temporary = 0;
                            getInvestigationDB().createOrUpdate(investigation);
                        }
                    }
                } finally {
                    // Closing in finally releases the underlying database cursor even when a save
                    // inside the loop throws.
                    try {
                        iterator.close();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
                CloseableIterator<DBTreatment> iterator1 = consultation.dtreatments.closeableIterator();
                try {
                    while (iterator1.hasNext()) {
                        DBTreatment treatment = iterator1.next();
                        if (treatment != null && treatment.temporary > 0) {
                            treatment.temporary = 0;
                            getTreatmentDB().createOrUpdate(treatment);
                        }
                    }
                } finally {
                    try {
                        iterator1.close();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Finalises a consultation's temporary items. Temporary investigations are saved with
     * temporary and is_deleted cleared. Temporary treatments also get their alarms rebuilt: the
     * old alarm is cancelled, the alert schedule is regenerated, and the next alert is armed.
     */
    public void cleanupConsult(Activity context, DBConsultation consultation) {
        if (consultation != null) {
            if ((consultation.dinvestigations != null && consultation.dinvestigations.size() > 0) ||
                    (consultation.dtreatments != null && consultation.dtreatments.size() > 0)) {
                CloseableIterator<DBInvestigation> iterator = consultation.dinvestigations.closeableIterator();
                try {
                    while (iterator.hasNext()) {
                        DBInvestigation investigation = iterator.next();
                        if (investigation != null && investigation.temporary > 0) {
                            if (investigation.is_deleted > 0) {
                                investigation.is_deleted = 0;
                            }
                            investigation.temporary = 0;
                            getInvestigationDB().createOrUpdate(investigation);
                        }
                    }
                } finally {
                    try {
                        iterator.close();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
                CloseableIterator<DBTreatment> iterator1 = consultation.dtreatments.closeableIterator();
                try {
                    while (iterator1.hasNext()) {
                        DBTreatment treatment = iterator1.next();
                        if (treatment != null && treatment.temporary > 0) {
                            treatment.temporary = 0;
                            if (treatment.is_deleted > 0) {
                                treatment.is_deleted = 0;
                            }
                            // The alarm is cancelled before the schedule is rebuilt, so an alarm
                            // tied to the old schedule does not fire after the change.
                            LocalUtils.cancelAlarm(context, treatment);
                            // This call also saves the treatment, with temporary and is_deleted
                            // cleared above; the loop has no other save for treatments.
                            DBTAlert alert = addTreatmentEx(treatment);
                            LocalUtils.resetTreatmentUpdate();
                            if (alert != null) {
                                // addTreatmentEx already returns null when notification is off, so
                                // this check only guards setting the alarm.
                                if (treatment.notification > 0) {
                                    LocalUtils.setNextAlert(context, alert);
                                }
                            }
                        }
                    }
                } finally {
                    try {
                        iterator1.close();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Saves the treatment, then rebuilds its alerts. It returns only the alerts due now or later.
     * It returns null when the treatment is null, notification is off or dstart is unset, and an
     * empty list when duration is 0 or every alert is in the past.
     */
    public List<DBTAlert> addTreatment(DBTreatment treatment) {
        List<DBTAlert> result = null;
        if (treatment != null) {
            getTreatmentDB().createOrUpdate(treatment);
            // The treatment is read back by id so the schedule uses the stored values and its
            // alerts collection reflects the database.
            DBTreatment treatment1 = getTreatmentDB().queryForId(treatment.id);
            if (treatment1.notification > 0 && treatment1.dstart != null) {
                // Old alerts are removed first, so regenerating never leaves duplicates from an
                // earlier schedule.
                deleteTreatmentAlert(treatment1);
                int days = treatment1.duration;
                Calendar cal = Calendar.getInstance();
                cal.setTime(treatment1.dstart);
                result = new ArrayList<DBTAlert>();
                for (int i = 0; i < days; i++) {
                    // Each day's doses start at the start time, on day i.
                    cal.setTime(treatment1.dstart);
                    cal.add(Calendar.DATE, i);
                    // The day of month is kept so that doses pushed past midnight can be detected
                    // below.
                    int day = cal.get(Calendar.DATE);
                    int hour = treatment1.periodicity;
                    int freq = treatment1.daily_quantity;
                    for (int j = 0; j < freq; j++) {
                        // Offsets add up: j=0 adds nothing and each later dose adds periodicity
                        // hours. For a start at 08:00, a periodicity of 6 and a daily_quantity of
                        // 4, the doses fall at 08:00, 14:00, 20:00 and 02:00 the next day.
                        cal.add(Calendar.HOUR_OF_DAY, (j == 0 ? 0 : 1) * hour);
                        // A dose that has rolled into the next date is skipped. In the 08:00
                        // example, the 02:00 dose is dropped, so each day gets three alerts.
                        if (day == cal.get(Calendar.DATE)) {
                            DBTAlert alertu = new DBTAlert();
                            alertu.treatment = treatment1;
                            alertu.in_dts = cal.getTime();
                            alertu.user = LocalUtils.LOADED_USER;
                            // Alerts in the past are still stored, with status 0. Only those at or
                            // after the current moment get status 1 and are returned.
                            alertu.status = cal.compareTo(Calendar.getInstance()) >= 0 ? 1 : 0;
                            getAlertDB().createOrUpdate(alertu);
                            if (alertu.status > 0) {
                                result.add(alertu);
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Same schedule generation as addTreatment, except that it returns only the first alert with
     * status 1 in generation order, or null.
     */
    public DBTAlert addTreatmentEx(DBTreatment treatment) {
        DBTAlert result = null;
        if (treatment != null) {
            getTreatmentDB().createOrUpdate(treatment);
            DBTreatment treatment1 = getTreatmentDB().queryForId(treatment.id);
            if (treatment1.notification > 0 && treatment1.dstart != null) {
                deleteTreatmentAlert(treatment1);
                int days = treatment1.duration;
                Calendar cal = Calendar.getInstance();
                cal.setTime(treatment1.dstart);
                for (int i = 0; i < days; i++) {
                    // Each day's doses start at the start time, on day i.
                    cal.setTime(treatment1.dstart);
                    cal.add(Calendar.DATE, i);
                    int day = cal.get(Calendar.DATE);
                    int hour = treatment1.periodicity;
                    int freq = treatment1.daily_quantity;
                    for (int j = 0; j < freq; j++) {
                        cal.add(Calendar.HOUR_OF_DAY, (j == 0 ? 0 : 1) * hour);
                        if (day == cal.get(Calendar.DATE)) {
                            DBTAlert alertu = new DBTAlert();
                            alertu.treatment = treatment1;
                            alertu.in_dts = cal.getTime();
                            alertu.user = LocalUtils.LOADED_USER;
                            alertu.status = cal.compareTo(Calendar.getInstance()) >= 0 ? 1 : 0;
                            getAlertDB().createOrUpdate(alertu);
                            // With a positive periodicity the alerts are generated in time order,
                            // so this keeps the earliest upcoming alert.
                            if (result == null && alertu.status > 0) {
                                result = alertu;
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Server advices are written by id with no check on local state, so the downloaded copy always
     * replaces the local one.
     */
    public void processAdvicesToDb(List<DBAdvice> advices) {
        if (advices != null && advices.size() > 0) {
            for (DBAdvice a : advices) {
                getAdviceDB().createOrUpdate(a);
            }
        }
    }

    /**
     * Writes downloaded appointments and sets an alarm for each one written. An unknown id is
     * inserted. A known id is overwritten only if the local row is already synced.
     */
    public void processAppointmentsToDb(List<DBAppointment> appointments) {
        if (appointments != null && appointments.size() > 0) {
            for (DBAppointment a : appointments) {
                DBAppointment b = getAppointmentDB().queryForId(a.id);
                // A new row is written inside try, so one bad appointment is printed and skipped
                // without stopping the rest of the list.
                if (b == null) {
                    a.getDate();
                    a.is_sync = 1;
                    a.out_dts = strtotime.strtotime("now");
                    a.duser = LocalUtils.LOADED_USER;
                    try {
                        getAppointmentDB().createOrUpdate(a);
                        LocalUtils.setAppointmentAlarm(IxmeTec.getInstance(), a);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // When is_sync is 0 the local row has unsent changes, and the server copy is
                    // ignored so those changes are not lost.
                    if (b.is_sync != 0) {
                        a.getDate();
                        a.is_sync = 1;
                        a.out_dts = strtotime.strtotime("now");
                        a.duser = LocalUtils.LOADED_USER;
                        getAppointmentDB().createOrUpdate(a);
                        LocalUtils.setAppointmentAlarm(IxmeTec.getInstance(), a);
                    }
                }
            }
        }
    }

    /**
     * Applies the same overwrite rule to the consultation's downloaded investigations and links
     * each one to that consultation. The caller must pass a non-null consultation.
     */
    public void processInvestigationsToDb(DBConsultation a) {
        if (a.investigations != null && a.investigations.length > 0) {
            for (DBInvestigation x : a.investigations) {
                DBInvestigation z = getInvestigationDB().queryForId(x.id);
                x.duser = LocalUtils.LOADED_USER;
                if (z == null) {
                    x.dconsultation = a;
                    x.getDate();
                    x.is_sync = 1;
                    x.out_dts = strtotime.strtotime("now");
                    getInvestigationDB().createOrUpdate(x);
                } else {
                    if (z.is_sync != 0) {
                        x.dconsultation = a;
                        x.getDate();
                        x.is_sync = 1;
                        x.out_dts = strtotime.strtotime("now");
                        getInvestigationDB().createOrUpdate(x);
                    }
                }

            }
        }
    }

    /**
     * Applies the same overwrite rule to the consultation's downloaded treatments. Each one is
     * saved through addTreatmentEx, which also regenerates its alert rows, and the earliest
     * upcoming alert is then armed.
     */
    private void processTreatmentsToDb(DBConsultation a) {
        if (a.treatments != null && a.treatments.length > 0) {
            for (DBTreatment x : a.treatments) {
                x.duser = LocalUtils.LOADED_USER;
                DBTreatment z = getTreatmentDB().queryForId(x.id);
                if (z == null) {
                    x.dconsultation = a;
                    x.getDate();
                    x.getStart();
                    x.is_sync = 1;
                    x.out_dts = strtotime.strtotime("now");
                    DBTAlert alert = addTreatmentEx(x);
                    if (alert != null) {
                        LocalUtils.setNextAlert(IxmeTec.getInstance(), alert);
                    }

                } else {
                    if (z.is_sync != 0) {
                        x.dconsultation = a;
                        x.getDate();
                        x.getStart();
                        x.is_sync = 1;
                        x.out_dts = strtotime.strtotime("now");
                        DBTAlert alert = addTreatmentEx(x);
                        if (alert != null) {
                            LocalUtils.setNextAlert(IxmeTec.getInstance(), alert);
                        }
                    }

                }
            }
        }
    }

    /**
     * Applies the same overwrite rule to downloaded calendar entries.
     */
    private void processCalendarToDb(List<DBCalendar> calendar) {
        if (calendar != null && calendar.size() > 0) {
            for (DBCalendar c : calendar) {
                DBCalendar b = getCalendarDB().queryForId(c.id);
                if (b == null) {
                    c.getDate();
                    c.is_sync = 1;
                    c.duser = LocalUtils.LOADED_USER;
                    c.out_dts = strtotime.strtotime("now");
                    try {
                        getCalendarDB().createOrUpdate(c);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    if (b.is_sync != 0) {
                        c.getDate();
                        c.is_sync = 1;
                        c.out_dts = strtotime.strtotime("now");
                        getCalendarDB().createOrUpdate(c);
                    }

                }
            }
        }
    }

    /**
     * Writes downloaded consultations, then their investigations and treatments. Children are
     * handled after the parent row is saved, so they can refer to it.
     */
    public void processConsultationsToDb(List<DBConsultation> consultations) {
        if (consultations != null && consultations.size() > 0) {
            for (DBConsultation a : consultations) {
                a.duser = LocalUtils.LOADED_USER;
                DBConsultation b = getConsultationDB().queryForId(a.id);
                if (b == null) {
                    a.getDate();
                    a.is_sync = 1;
                    a.out_dts = strtotime.strtotime("now");
                    try {
                        getConsultationDB().createOrUpdate(a);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // A consultation with unsent local changes is skipped along with all its
                    // children, so its investigations and treatments are not touched either.
                    if (b.is_sync == 0) {
                        continue;
                    }
                    a.getDate();
                    a.is_sync = 1;
                    a.out_dts = strtotime.strtotime("now");
                    getConsultationDB().createOrUpdate(a);
                }
                processInvestigationsToDb(a);
                processTreatmentsToDb(a);
            }
        }
    }

    /**
     * Does nothing without a loaded user, because every written row is assigned to that user. data
     * itself must not be null. Consultations run before calendar entries, and each consultation
     * brings its own investigations and treatments.
     */
    public void syncToDb(SyncModel data) {
        if (data.getData() != null && LocalUtils.LOADED_USER != null) {
            processAdvicesToDb(data.getData().getAdvices());
            processAppointmentsToDb(data.getData().getAppointments());
            processConsultationsToDb(data.getData().getConsultations());
            processCalendarToDb(data.getData().getCalendar());
        }
    }

    /**
     * Applies a finished upload, given the data that was sent. Rows it sent for deletion are first
     * removed by id, one statement each, so one failure does not stop the rest. The uploaded rows,
     * by their ids, are then marked synced and stamped with the current time.
     */
    public void setSynced(OutSyncDataModel userData) {
        if (userData != null) {
            /* delete **/
            // treatments
            if (userData.delete_treatments != null && userData.delete_treatments.length > 0) {
                for (int i = 0; i < userData.delete_treatments.length; i++) {
                    DeleteBuilder<DBTreatment, Integer> db = getTreatmentDB().deleteBuilder();
                    try {
                        db.where().idEq(userData.delete_treatments[i]);
                        db.delete();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            }
            // investigations
            if (userData.delete_investigations != null && userData.delete_investigations.length > 0) {
                for (int i = 0; i < userData.delete_investigations.length; i++) {
                    DeleteBuilder<DBInvestigation, Integer> db = getInvestigationDB().deleteBuilder();
                    try {
                        db.where().idEq(userData.delete_investigations[i]);
                        db.delete();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            }
            // appointments
            if (userData.delete_appointments != null && userData.delete_appointments.length > 0) {
                for (int i = 0; i < userData.delete_appointments.length; i++) {
                    DeleteBuilder<DBAppointment, Integer> db = getAppointmentDB().deleteBuilder();
                    try {
                        db.where().idEq(userData.delete_appointments[i]);
                        db.delete();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            }
            // calendar
            if (userData.delete_calendar != null && userData.delete_calendar.length > 0) {
                for (int i = 0; i < userData.delete_calendar.length; i++) {
                    DeleteBuilder<DBCalendar, Integer> db = getCalendarDB().deleteBuilder();
                    try {
                        db.where().idEq(userData.delete_calendar[i]);
                        db.delete();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            }
            // consultations
            if (userData.delete_consultations != null && userData.delete_consultations.length > 0) {
                for (int i = 0; i < userData.delete_consultations.length; i++) {
                    DeleteBuilder<DBConsultation, Integer> db = getConsultationDB().deleteBuilder();
                    try {
                        db.where().idEq(userData.delete_consultations[i]);
                        db.delete();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            }
            /* sync */
            // consultations
            if (userData.consultations != null && userData.consultations.length > 0) {
                for (SyncConsultations a : userData.consultations) {
                    // queryForId returns null for an id no longer present locally; that one is
                    // skipped.
                    DBConsultation x = getConsultationDB().queryForId(a.id);
                    if (x == null) {
                        continue;
                    }
                    x.is_sync = 1;
                    x.out_dts = strtotime.strtotime("now");
                    getConsultationDB().update(x);
                }
            }
            // appointments
            if (userData.appointments != null && userData.appointments.length > 0) {
                // Each type below is marked in one UPDATE with WHERE id IN the uploaded ids. Ids
                // with no local row simply match nothing. A failure is printed and the remaining
                // types still run.
                UpdateBuilder<DBAppointment, Integer> ub = getAppointmentDB().updateBuilder();
                try {
                    List<Integer> ids = new ArrayList<Integer>();
                    for (SyncAppointment a : userData.appointments) {
                        ids.add(a.id);
                    }
                    ub.updateColumnValue("is_sync", 1);
                    ub.updateColumnValue("out_dts", strtotime.strtotime("now"));
                    ub.where().in("id", ids);
                    ub.update();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            // calendars
            if (userData.calendars != null && userData.calendars.length > 0) {
                UpdateBuilder<DBCalendar, Integer> ub = getCalendarDB().updateBuilder();
                try {
                    List<Integer> ids = new ArrayList<Integer>();
                    for (SyncCalendar a : userData.calendars) {
                        ids.add(a.id);
                    }
                    ub.updateColumnValue("is_sync", 1);
                    ub.updateColumnValue("out_dts", strtotime.strtotime("now"));
                    ub.where().in("id", ids);
                    ub.update();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            // treatments
            if (userData.treatments != null && userData.treatments.length > 0) {
                UpdateBuilder<DBTreatment, Integer> ub = getTreatmentDB().updateBuilder();
                try {
                    List<Integer> ids = new ArrayList<Integer>();
                    for (SyncTreatment a : userData.treatments) {
                        ids.add(a.id);
                    }
                    ub.updateColumnValue("is_sync", 1);
                    ub.updateColumnValue("out_dts", strtotime.strtotime("now"));
                    ub.where().in("id", ids);
                    ub.update();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            // investigations
            if (userData.investigations != null && userData.investigations.length > 0) {
                UpdateBuilder<DBInvestigation, Integer> ub = getInvestigationDB().updateBuilder();
                try {
                    List<Integer> ids = new ArrayList<Integer>();
                    for (SyncInvestigations a : userData.investigations) {
                        ids.add(a.id);
                    }
                    ub.updateColumnValue("is_sync", 1);
                    ub.updateColumnValue("out_dts", strtotime.strtotime("now"));
                    ub.where().in("id", ids);
                    ub.update();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Removes a consultation and its children. A row never synced (is_sync 0) is deleted outright,
     * since the server never had it. A synced row is instead marked is_deleted with is_sync 0 and
     * out_dts cleared.
     */
    public void deleteConsultation(DBConsultation consultation) {
        if (consultation != null) {
            if (consultation.dinvestigations != null && consultation.dinvestigations.size() > 0) {
                CloseableIterator<DBInvestigation> iterator = consultation.dinvestigations.closeableIterator();
                try {
                    while (iterator.hasNext()) {
                        DBInvestigation investigation = iterator.next();
                        // is_sync 0 on the marked row also stops syncToDb from overwriting it
                        // before the deletion is uploaded.
                        if (investigation.is_sync > 0) {
                            investigation.is_deleted = 1;
                            investigation.is_sync = 0;
                            investigation.out_dts = null;
                            getInvestigationDB().createOrUpdate(investigation);
                        } else {
                            getInvestigationDB().delete(investigation);
                        }
                    }
                } finally {
                    try {
                        iterator.close();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            }
            if (consultation.dtreatments != null && consultation.dtreatments.size() > 0) {
                CloseableIterator<DBTreatment> iterator = consultation.dtreatments.closeableIterator();
                try {
                    while (iterator.hasNext()) {
                        DBTreatment treatment = iterator.next();
                        // Alerts are removed before the treatment, whether it is deleted or only
                        // marked, so no alert rows remain for a removed treatment.
                        if (treatment.alerts != null && treatment.alerts.size() > 0) {
                            deleteTreatmentAlert(treatment);
                        }
                        if (treatment.is_sync > 0) {
                            treatment.is_deleted = 1;
                            treatment.is_sync = 0;
                            treatment.out_dts = null;
                            getTreatmentDB().createOrUpdate(treatment);
                        } else {
                            getTreatmentDB().delete(treatment);
                        }
                    }
                } finally {
                    try {
                        iterator.close();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            }
            // The consultation gets the same rule after its children have been handled.
            if (consultation.is_sync == 0) {
                getConsultationDB().delete(consultation);
            } else {
                consultation.is_sync = 0;
                consultation.is_deleted = 1;
                consultation.out_dts = null;
                getConsultationDB().createOrUpdate(consultation);
            }
        }
    }

    /**
     * Pairs with getHelper. Only the call that brings the count to zero closes the connection and
     * drops the cached DAOs listed below; any earlier call only lowers the count.
     */
    @Override
    public void close() {
        if (usageCounter.decrementAndGet() == 0) {
            super.close();
            userRD = null;
            adviceDB = null;
            appointmentDB = null;
            calendarDB = null;
            consultationDB = null;
            investigationDB = null;
            treatmentDB = null;
            alertDB = null;
        }
    }
}
