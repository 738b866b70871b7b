package ro.ixmetec.android;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import ro.ixmetec.android.dbmodels.DBAppointment;
import ro.ixmetec.android.dbmodels.DBTreatment;
import ro.ixmetec.android.dbmodels.DBUser;
import ro.ixmetec.android.ui.JurnalFragment;
import ro.ixmetec.android.utils.DatabaseHelper;
import ro.ixmetec.android.utils.LocalUtils;

import webservice.WebService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Sync: records go both ways between the device and the web service, deletions stick, tracking posts arrive. */
@RunWith(RobolectricTestRunner.class)
public class SyncJobsTest {

    @Before
    public void setUp() throws Exception {
        AppRun.freshProcess();
    }

    @Test
    public void syncBothWays() throws Exception {
        String email = "sync.both@example.com";
        MainActivity app = AppRun.signedIn(email, "2468");

        // A consultation made on the device (Jurnal → add → name, date, save) is uploaded by the sync the save starts.
        AppRun.click(app, R.id.btHomeJurnal);
        AppRun.click(app, R.id.btJurnalAdd);
        ((EditText) app.findViewById(R.id.etConsultName)).setText("Ginecolog");
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, -3);
        AppRun.click(app, R.id.tvConsultDate);
        AppRun.pickDate(app, R.id.dpkConsult, day.getTime());
        AppRun.click(app, R.id.btConsultSave);
        AppRun.waitFor(() -> WebService.start().records(email, "consultations").size() == 1);
        JsonObject sent = WebService.start().records(email, "consultations").get(0);
        assertEquals("Ginecolog", sent.get("name").getAsString());
        assertEquals(String.format("%tF 00:00:00", day), sent.get("date").getAsString());

        // An appointment another device uploaded reaches this one at its next sync, and the journal lists it.
        fromOtherDevice(email, 900, "Control");
        sync(app);
        DBAppointment got = AppRun.databaseHelper().getAppointmentDB().queryForId(900);
        assertEquals("Control", got.name);
        assertEquals(1, got.is_sync);
        assertEquals(List.of("Control"), appointmentsListed(app));
    }

    @Test
    public void deletedAppointmentReachesServerAndStaysDeleted() throws Exception {
        String email = "sync.delete@example.com";
        MainActivity app = AppRun.signedIn(email, "1357");
        fromOtherDevice(email, 901, "Analize");
        sync(app);
        assertEquals(List.of("Analize"), appointmentsListed(app));

        // Swipe the row away, then sync: the server drops it too.
        ListView list = app.findViewById(R.id.lvJurnal);
        AppRun.fingerOnRow(list, 0, 130, list.getWidth() - 30);
        AppRun.waitFor(() -> list.getAdapter().getCount() == 0);
        sync(app);
        assertTrue(WebService.start().records(email, "appointments").isEmpty());

        // A later sync does not bring it back.
        sync(app);
        assertNull(AppRun.databaseHelper().getAppointmentDB().queryForId(901));
        assertEquals(List.of(), appointmentsListed(app));
    }

    @Test
    public void aSyncMarksSyncedOnlyWhatItSent() throws Exception {
        MainActivity app = AppRun.signedIn("sync.marks@example.com", "4455");
        DatabaseHelper db = AppRun.databaseHelper();
        // A treatment saved with its consultation, and one still on a consultation's open form (temporary: not sent yet).
        DBTreatment saved = new DBTreatment(), onForm = new DBTreatment();
        onForm.temporary = 1;
        // An appointment of this account, and one the previous account on this device did not send.
        DBAppointment own = new DBAppointment(), earlier = new DBAppointment();
        DBUser previous = new DBUser();
        previous.email = "sync.before@example.com";
        db.getUserRD().create(previous);
        earlier.duser = previous;
        for (DBTreatment t : List.of(saved, onForm)) {
            t.duser = LocalUtils.LOADED_USER;
            db.getTreatmentDB().create(t);
        }
        own.duser = LocalUtils.LOADED_USER;
        db.getAppointmentDB().create(own);
        db.getAppointmentDB().create(earlier);

        sync(app);
        assertEquals(List.of(1, 0, 1, 0), List.of(db.getTreatmentDB().queryForId(saved.id).is_sync,
                db.getTreatmentDB().queryForId(onForm.id).is_sync, db.getAppointmentDB().queryForId(own.id).is_sync,
                db.getAppointmentDB().queryForId(earlier.id).is_sync));
    }

    @Test
    public void trackingPostReachesServer() throws Exception {
        int before = WebService.start().trackingPosts().size();
        AppRun.start();
        AppRun.waitFor(() -> WebService.start().trackingPosts().stream().skip(before).anyMatch(p -> "app_entry".equals(p.get("event"))));
        Map<String, String> entry = WebService.start().trackingPosts().stream().skip(before)
                .filter(p -> "app_entry".equals(p.get("event"))).findFirst().get();
        assertEquals("", entry.get("screen"));
        assertEquals("android", entry.get("platform"));
    }

    /** Another device of the same account uploads an appointment for tomorrow 10:00, in SyncProfile's own form. */
    private static void fromOtherDevice(String email, int id, String name) throws Exception {
        Calendar when = Calendar.getInstance();
        when.add(Calendar.DATE, 1);
        String item = String.format("[{\"id\":%d,\"name\":\"%s\",\"date\":\"%tF 10:00:00\",\"comments\":\"\",\"user\":%d}]",
                id, name, when, WebService.start().userId(email));
        HttpURLConnection http = (HttpURLConnection) new URL("http://api.example/ws/SyncProfile").openConnection();
        http.setDoOutput(true);
        try (OutputStream out = http.getOutputStream()) {
            out.write(("user_id=" + WebService.start().userId(email) + "&version=2&add_appointments="
                    + URLEncoder.encode(item, "UTF-8")).getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, http.getResponseCode());
    }

    /** The last sync forgotten, as the app does after a save; then the menu's Summary button (from the journal) syncs. */
    private static void sync(MainActivity app) throws Exception {
        AppRun.click(app, R.id.btHomeJurnal);
        LocalUtils.LAST_SYNC_NS = 0;
        AppRun.click(app, R.id.btHomeSumar);
        AppRun.waitFor(() -> LocalUtils.LAST_SYNC_NS > 0);
    }

    /** The names the journal's appointments tab shows. */
    private static List<String> appointmentsListed(MainActivity app) {
        AppRun.click(app, R.id.btHomeJurnal);
        AppRun.click(app, R.id.btJurnalAppointmens);
        assertTrue(AppRun.screen(app) instanceof JurnalFragment);
        ListView list = app.findViewById(R.id.lvJurnal);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.tvAppointmentItemName)).getText().toString());
        }
        return names;
    }
}
