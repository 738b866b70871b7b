/*
 * Robolectric tests drive the journal screens of MainActivity through AppRun: adding, viewing,
 * editing and swiping away consultations, treatments, investigations and appointments. Each test
 * checks the form's validation alerts in the order the screens raise them, then the local database
 * rows, then what WebService holds for the signed-in email. Each test signs in its own email and
 * PIN after setUp has run AppRun.freshProcess. The helpers fill forms (set, consultation,
 * appointment), build midnight dates (daysFromToday), flatten a view's texts (texts) and read a
 * single server record (server). Anything that depends on sync is polled with AppRun.waitFor
 * rather than asserted at once.
 */
package ro.ixmetec.android;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import com.google.gson.JsonObject;

import ro.ixmetec.android.dbmodels.DBAppointment;
import ro.ixmetec.android.dbmodels.DBConsultation;
import ro.ixmetec.android.dbmodels.DBInvestigation;
import ro.ixmetec.android.dbmodels.DBTreatment;
import ro.ixmetec.android.ui.JurnalFragment;
import ro.ixmetec.android.ui.ViewAppointmentFragment;
import ro.ixmetec.android.ui.ViewConsultationFragment;
import ro.ixmetec.android.utils.DatabaseHelper;
import ro.ixmetec.android.utils.LocalUtils;

import webservice.WebService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class JournalJobsTest {

    @Before
    public void setUp() throws Exception {
        // Runs before every test; the tests read rows with queryForAll().get(0) and expect lone
        // server records, so each one relies on starting from this state.
        AppRun.freshProcess();
    }

    @Test
    public void consultationIsAddedWithTreatmentAndInvestigationViewedAndEdited() throws Exception {
        String email = "consult@example.com";
        MainActivity app = AppRun.signedIn(email, "1111");
        AppRun.click(app, R.id.btHomeJurnal);
        AppRun.click(app, R.id.btJurnalAdd);
        // Saving the empty form must raise the name alert first; only once a name is set does the
        // date alert follow.
        AppRun.click(app, R.id.btConsultSave);
        assertEquals(app.getString(R.string.err_consultation_name_mandatory), AppRun.alert());
        set(app, R.id.etConsultName, "Control");
        AppRun.click(app, R.id.btConsultSave);
        assertEquals(app.getString(R.string.err_consultation_date_mandatory), AppRun.alert());
        AppRun.click(app, R.id.tvConsultDate);
        // A midnight date three days back, so the exact equality with consult.in_dts below holds
        // only if the picker stores the day with no time of day.
        Calendar day = daysFromToday(-3);
        AppRun.pickDate(app, R.id.dpkConsult, day.getTime());
        set(app, R.id.etConsultMedic, "Dr. Pop");

        AppRun.click(app, R.id.tvConsultTreatments);
        AppRun.click(app, R.id.btTreatmentAdd);
        set(app, R.id.etTreatmentName, "Vitamina D");
        AppRun.click(app, R.id.btTreatmentQuantity);
        AppRun.pickNumber(app, R.id.npTreatment, 3);
        // After 3 daily doses are picked, the frequency field already reads 8 before any frequency
        // is chosen; the next pick overrides it with 6.
        assertEquals("8", AppRun.text(app, R.id.tvTreatmentFrequencyValue));
        AppRun.click(app, R.id.btTreatmentFrequency);
        AppRun.pickNumber(app, R.id.npTreatment, 6);
        AppRun.click(app, R.id.btTreatmentDuration);
        AppRun.pickNumber(app, R.id.npTreatment, 5);
        AppRun.click(app, R.id.tvTreatmentDate);
        Calendar start = daysFromToday(1);
        AppRun.pickDate(app, R.id.dpkTreatment, start.getTime());
        AppRun.click(app, R.id.tvTreatmentTime);
        TimePicker time = app.findViewById(R.id.tpkTreatment);
        time.setMinute(30);
        // Two hours from now, wrapped past midnight (23 gives 1); the date stays tomorrow either
        // way, since start is set separately.
        int hour = (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 2) % 24;
        time.setHour(hour);
        ((CheckBox) app.findViewById(R.id.ckTreatmentReminder)).setChecked(true);
        AppRun.click(app, R.id.btTreatmentSave);
        assertEquals(1, ((ListView) app.findViewById(R.id.lvTreatments)).getCount());
        AppRun.click(app, R.id.btAllBack);
        // Back on the consultation form, the treatments label carries the count of treatments
        // added so far.
        assertEquals("Tratamente (1)", AppRun.text(app, R.id.tvConsultTreatments));

        AppRun.click(app, R.id.tvConsultInvestigations);
        AppRun.click(app, R.id.btInvestigationsAdd);
        set(app, R.id.etInvestigationName, "Analize");
        set(app, R.id.etInvestigationText, "normale");
        AppRun.click(app, R.id.btInvestigationSave);
        AppRun.click(app, R.id.btAllBack);
        AppRun.click(app, R.id.btConsultSave);
        assertTrue(AppRun.screen(app) instanceof JurnalFragment);

        DatabaseHelper db = app.getDBHelper();
        DBConsultation consult = db.getConsultationDB().queryForAll().get(0);
        // is_deleted and temporary are checked together through their sum: after the save the
        // consultation counts as neither deleted nor temporary.
        assertEquals(0, consult.is_deleted + consult.temporary);
        assertEquals(day.getTime(), consult.in_dts);
        DBTreatment treatment = db.getTreatmentDB().queryForAll().get(0);
        start.set(Calendar.HOUR_OF_DAY, hour);
        start.set(Calendar.MINUTE, 30);
        // Both sides are cut to whole minutes, so any seconds or milliseconds in the stored start
        // are ignored.
        assertEquals(start.getTimeInMillis() / 60000, treatment.dstart.getTime() / 60000);
        // One string checks five fields: quantity 3, periodicity 6, duration 5, notification 1
        // from the checked reminder, and temporary 0 once saved.
        assertEquals("3 6 5 1 0", treatment.daily_quantity + " " + treatment.periodicity + " " + treatment.duration
                + " " + treatment.notification + " " + treatment.temporary);
        DBInvestigation investigation = db.getInvestigationDB().queryForAll().get(0);
        assertEquals("Analize normale 0", investigation.name + " " + investigation.text + " " + investigation.temporary);
        // server returns a name only when exactly one record exists, so this waits until the
        // single uploaded consultation is there.
        AppRun.waitFor(() -> "Control".equals(server(email, "consultations", "name")));

        ListView list = app.findViewById(R.id.lvJurnal);
        // Zero-padded day, month and four-digit year joined by hyphens, as the journal list shows
        // dates.
        String shown = String.format(Locale.US, "%1$td-%1$tm-%1$tY", day);
        // The row's text views in order, each followed by "|": name, date and an empty third one.
        assertEquals("Control|" + shown + "|", texts(list));
        // Without swipe coordinates, fingerOnRow acts as a tap that opens the row.
        AppRun.fingerOnRow(list, 0);
        assertTrue(AppRun.screen(app) instanceof ViewConsultationFragment);
        assertEquals(shown + " Dr. Pop", AppRun.text(app, R.id.tvViewConsultDate) + " " + AppRun.text(app, R.id.tvViewConsultMedic));
        // No clinic was entered, so its line is hidden instead of shown empty.
        assertEquals(View.GONE, app.findViewById(R.id.tvViewConsultClinic).getVisibility());
        // The leading "|" is an empty text view before the name; the duration is shown in days.
        assertTrue(texts(app.findViewById(R.id.llViewConsultTreatments)).contains("|Vitamina D|5 zile|"));
        assertTrue(texts(app.findViewById(R.id.llViewConsultInvestigations)).contains("|Analize|Rezultat investigație|normale"));

        AppRun.click(app, R.id.btViewConsultEdit);
        assertEquals("Control", AppRun.text(app, R.id.etConsultName));
        set(app, R.id.etConsultName, "Control anual");
        AppRun.click(app, R.id.tvConsultDate);
        day = daysFromToday(-1);
        AppRun.pickDate(app, R.id.dpkConsult, day.getTime());
        AppRun.click(app, R.id.btConsultSave);
        assertTrue(AppRun.screen(app) instanceof ViewConsultationFragment);
        assertEquals("Control anual", AppRun.text(app, R.id.tvViewConsultName));
        // Editing keeps the same row id and moves its date to yesterday.
        assertEquals(day.getTime(), db.getConsultationDB().queryForId(consult.id).in_dts);
        AppRun.waitFor(() -> "Control anual".equals(server(email, "consultations", "name")));
        // A later sync brings the synced treatment back: it keeps its start, and the summary lists it.
        AppRun.waitFor(() -> LocalUtils.LAST_SYNC_NS > 0);
        LocalUtils.LAST_SYNC_NS = 0;
        AppRun.click(app, R.id.btHomeSumar);
        AppRun.waitFor(() -> LocalUtils.LAST_SYNC_NS > 0);
        // The treatment survives the round trip through the server with its start intact.
        assertEquals(start.getTimeInMillis() / 60000, db.getTreatmentDB().queryForId(treatment.id).dstart.getTime() / 60000);
        assertEquals("Vitamina D", ((TextView) ((ViewGroup) app.findViewById(R.id.llHomeTratament)).getChildAt(1)).getText().toString());
    }

    @Test
    public void treatmentAndInvestigationNeedTheirInputsAndSwipeAway() throws Exception {
        MainActivity app = AppRun.signedIn("forms@example.com", "2222");
        AppRun.click(app, R.id.btHomeJurnal);
        consultation(app, "Control");
        AppRun.click(app, R.id.tvConsultTreatments);
        AppRun.click(app, R.id.btTreatmentAdd);
        AppRun.click(app, R.id.btTreatmentSave);
        // With nothing filled in, the treatment form asks for its name first.
        assertEquals(app.getString(R.string.err_treatment_name_mandatory), AppRun.alert());
        set(app, R.id.etTreatmentName, "Ibuprofen");
        CheckBox reminder = app.findViewById(R.id.ckTreatmentReminder);
        reminder.setChecked(true);
        // Checking the reminder with no date or time set shows this alert and unchecks the box
        // again.
        assertEquals(app.getString(R.string.err_treatment_time_date_to_alert), AppRun.alert());
        assertFalse(reminder.isChecked());
        AppRun.click(app, R.id.btTreatmentSave);
        assertEquals(app.getString(R.string.err_treatment_date_mandatory), AppRun.alert());
        // After the date alert the number picker is showing, and the value picked here ends up as
        // the duration.
        assertEquals(View.VISIBLE, app.findViewById(R.id.npTreatment).getVisibility());
        AppRun.pickNumber(app, R.id.npTreatment, 7);
        AppRun.click(app, R.id.btTreatmentSave);
        DBTreatment treatment = app.getDBHelper().getTreatmentDB().queryForAll().get(0);
        // The second save goes through without a date: the row keeps quantity 1, duration 7,
        // notification 0 and a null start.
        assertEquals("Ibuprofen 1 7 0 null", treatment.name + " " + treatment.daily_quantity + " " + treatment.duration
                + " " + treatment.notification + " " + treatment.dstart);
        ListView list = app.findViewById(R.id.lvTreatments);
        assertEquals(1, list.getCount());
        // Rebuilt by the system (a process restore), the screens keep their consultation and item.
        app = AppRun.main.recreate().get();
        list = app.findViewById(R.id.lvTreatments);
        assertEquals(1, list.getCount());
        // A drag from a quarter to 80% of the row's width swipes it away, and the treatment row is
        // removed from the database, not just hidden.
        AppRun.fingerOnRow(list, 0, list.getWidth() / 4f, list.getWidth() * 0.8f);
        assertEquals(0, list.getCount());
        assertEquals(0, app.getDBHelper().getTreatmentDB().countOf());
        AppRun.click(app, R.id.btAllBack);
        assertEquals("Tratamente (0)", AppRun.text(app, R.id.tvConsultTreatments));

        AppRun.click(app, R.id.tvConsultInvestigations);
        AppRun.click(app, R.id.btInvestigationsAdd);
        AppRun.click(app, R.id.btInvestigationSave);
        // Here the alert is compared with the literal text rather than a string resource.
        assertEquals("Numele investigației este obligatoriu!", AppRun.alert());
        set(app, R.id.etInvestigationName, "Ecografie");
        AppRun.click(app, R.id.btInvestigationSave);
        list = app.findViewById(R.id.lvInvestigations);
        assertEquals(1, list.getCount());
        app = AppRun.main.recreate().get();
        list = app.findViewById(R.id.lvInvestigations);
        assertEquals(1, list.getCount());
        AppRun.fingerOnRow(list, 0);
        // Recreated while the investigation is open for editing, the screen comes back on the edit
        // form, shown by its header.
        app = AppRun.main.recreate().get();
        assertEquals("Editează investigație", AppRun.text(app, R.id.tvAllBack));
        AppRun.click(app, R.id.btAllBack);
        list = app.findViewById(R.id.lvInvestigations);
        // The same swipe removes the investigation from the list and from the database.
        AppRun.fingerOnRow(list, 0, list.getWidth() / 4f, list.getWidth() * 0.8f);
        assertEquals(0, list.getCount());
        assertEquals(0, app.getDBHelper().getInvestigationDB().countOf());
    }

    @Test
    public void appointmentIsAddedViewedAndEdited() throws Exception {
        String email = "appoint@example.com";
        MainActivity app = AppRun.signedIn(email, "3333");
        AppRun.click(app, R.id.btHomeJurnal);
        AppRun.click(app, R.id.btJurnalAppointmens);
        AppRun.click(app, R.id.btJurnalAddEmpty);
        AppRun.click(app, R.id.btAppointmentSave);
        // Alert order for appointments: name, then date, then time.
        assertEquals("Trebuie să completezi numele!", AppRun.alert());
        set(app, R.id.etAppointmentName, "Dentist");
        AppRun.click(app, R.id.btAppointmentSave);
        assertEquals("Data programării este obligatorie!", AppRun.alert());
        AppRun.click(app, R.id.tvAppointmentDate);
        Calendar when = daysFromToday(2);
        AppRun.pickDate(app, R.id.dpkAppointment, when.getTime());
        AppRun.click(app, R.id.btAppointmentSave);
        assertEquals("Ora programării este obligatorie!", AppRun.alert());
        AppRun.click(app, R.id.tvAppointmentTime);
        TimePicker time = app.findViewById(R.id.tpkAppointment);
        time.setMinute(15);
        // The hour and minute 15 are copied into when, whose seconds are already zero, so the
        // stored in_dts can be compared exactly.
        time.setHour((Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 2) % 24);
        when.set(Calendar.HOUR_OF_DAY, time.getHour());
        when.set(Calendar.MINUTE, 15);
        set(app, R.id.etAppointmentClinic, "Clinica Nord");
        AppRun.click(app, R.id.btAppointmentSave);
        assertTrue(AppRun.screen(app) instanceof JurnalFragment);
        DBAppointment appointment = app.getDBHelper().getAppointmentDB().queryForAll().get(0);
        assertEquals(when.getTime(), appointment.in_dts);
        // The clinic entered on the form is stored in the appointment's comments field.
        assertEquals("Clinica Nord", appointment.comments);
        AppRun.waitFor(() -> "Dentist".equals(server(email, "appointments", "name")));

        ListView list = app.findViewById(R.id.lvJurnal);
        String shown = String.format(Locale.US, "%1$td-%1$tm-%1$tY", when);
        assertEquals("Dentist|" + shown + "|", texts(list));
        AppRun.fingerOnRow(list, 0);
        assertTrue(AppRun.screen(app) instanceof ViewAppointmentFragment);
        // The view screen shows date, 24-hour time and clinic on separate lines, joined here with
        // spaces.
        assertEquals(shown + String.format(Locale.US, " %1$tH:%1$tM Clinica Nord", when), AppRun.text(app, R.id.tvViewAppointDate)
                + " " + AppRun.text(app, R.id.tvViewAppointHour) + " " + AppRun.text(app, R.id.tvViewAppointClinic));
        AppRun.click(app, R.id.btViewAppointEdit);
        assertEquals("Dentist", AppRun.text(app, R.id.etAppointmentName));
        set(app, R.id.etAppointmentName, "Dentist control");
        AppRun.click(app, R.id.btAppointmentSave);
        assertTrue(AppRun.screen(app) instanceof ViewAppointmentFragment);
        assertEquals("Dentist control", AppRun.text(app, R.id.tvViewAppointName));
        // Renaming leaves the appointment's date and time unchanged.
        assertEquals(when.getTime(), app.getDBHelper().getAppointmentDB().queryForId(appointment.id).in_dts);
        AppRun.waitFor(() -> "Dentist control".equals(server(email, "appointments", "name")));
    }

    @Test
    public void consultationAndAppointmentAreSwipedAway() throws Exception {
        String email = "swipe@example.com";
        MainActivity app = AppRun.signedIn(email, "4444");
        DatabaseHelper db = app.getDBHelper();
        AppRun.click(app, R.id.btHomeJurnal);
        consultation(app, "Control");
        // consultation only fills the form, so it is saved here; appointment saves by itself.
        AppRun.click(app, R.id.btConsultSave);
        AppRun.click(app, R.id.btJurnalAppointmens);
        appointment(app, "Dentist");
        // Both rows must be synced first, so the swipes below act on records the server already
        // has.
        AppRun.waitFor(() -> db.getAppointmentDB().queryForAll().get(0).is_sync == 1
                && db.getConsultationDB().queryForAll().get(0).is_sync == 1);

        AppRun.click(app, R.id.btHomeJurnal);
        ListView list = app.findViewById(R.id.lvJurnal);
        // The journal opens on consultations; this swipe empties that list.
        AppRun.fingerOnRow(list, 0, list.getWidth() / 4f, list.getWidth() * 0.8f);
        assertEquals(View.VISIBLE, app.findViewById(R.id.llJurnalEmpty).getVisibility());
        AppRun.click(app, R.id.btJurnalAppointmens);
        AppRun.fingerOnRow(list, 0, list.getWidth() / 4f, list.getWidth() * 0.8f);
        assertEquals(View.VISIBLE, app.findViewById(R.id.llJurnalEmpty).getVisibility());
        // Unlike treatments and investigations, swiped consultations and appointments stay in the
        // table with is_deleted set to 1.
        assertEquals(1, db.getConsultationDB().queryForAll().get(0).is_deleted);
        assertEquals(1, db.getAppointmentDB().queryForAll().get(0).is_deleted);
        appointment(app, "Oftalmolog");
        // The server must end with no consultations and only the new appointment, since server
        // yields a name only for a single record.
        AppRun.waitFor(() -> WebService.start().records(email, "consultations").isEmpty()
                && "Oftalmolog".equals(server(email, "appointments", "name")));
    }

    /** From the journal's consultations: add, with a name and a date three days back. */
    private static void consultation(MainActivity app, String name) {
        // Leaves the form unsaved so the caller can save it or open its treatments and
        // investigations first.
        AppRun.click(app, R.id.btJurnalAdd);
        set(app, R.id.etConsultName, name);
        AppRun.click(app, R.id.tvConsultDate);
        AppRun.pickDate(app, R.id.dpkConsult, daysFromToday(-3).getTime());
    }

    /** From the journal's appointments: add, with a name, tomorrow, an hour from now, saved. */
    private static void appointment(MainActivity app, String name) {
        AppRun.click(app, R.id.btJurnalAdd);
        set(app, R.id.etAppointmentName, name);
        AppRun.click(app, R.id.tvAppointmentDate);
        AppRun.pickDate(app, R.id.dpkAppointment, daysFromToday(1).getTime());
        AppRun.click(app, R.id.tvAppointmentTime);
        ((TimePicker) app.findViewById(R.id.tpkAppointment)).setHour((Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 1) % 24);
        AppRun.click(app, R.id.btAppointmentSave);
    }

    private static void set(MainActivity app, int id, String s) {
        ((EditText) app.findViewById(id)).setText(s);
        // Lets the main looper run whatever the text change set off before the next step.
        AppRun.idle();
    }

    private static String server(String email, String kind, String field) {
        List<JsonObject> records = WebService.start().records(email, kind);
        // Null for zero or several records, so a wait on a name fails on duplicates as well as on
        // absence.
        return records.size() == 1 ? records.get(0).get(field).getAsString() : null;
    }

    /** The texts shown under the view, each followed by "|". */
    private static String texts(View v) {
        // Depth-first: a text view yields its text, a group the texts of its children in order,
        // and any other view yields nothing.
        if (v instanceof TextView) return ((TextView) v).getText() + "|";
        StringBuilder all = new StringBuilder();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            all.append(texts(((ViewGroup) v).getChildAt(i)));
        return all.toString();
    }

    /** Today plus the given days, at 00:00. */
    private static Calendar daysFromToday(int days) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, days);
        // Time fields are cleared so dates compare exactly with what the date pickers store.
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day;
    }
}
