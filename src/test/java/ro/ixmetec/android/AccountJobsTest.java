/*
 * Drives MainActivity through AppRun against the in-process web service and checks each account
 * flow on both sides. One side is the DBUser stored on the device, the other the profile the
 * server holds. Each test starts from a fresh process state and reaches screens by clicks and
 * typed PINs. It then waits on the main looper for the network answer and compares the device and
 * server strings. Both strings put the last period day and period/duration on one line. post seeds
 * or changes server data the way a second device would.
 */
package ro.ixmetec.android;

import android.app.AlertDialog;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import com.telvezo.utils.CommonUtils;

import ro.ixmetec.android.dbmodels.DBUser;
import ro.ixmetec.android.ui.HomeFragment;
import ro.ixmetec.android.ui.LoginFragment;
import ro.ixmetec.android.ui.RecoverFragment;
import ro.ixmetec.android.ui.Register2Fragment;
import ro.ixmetec.android.ui.RegisterFragment;
import ro.ixmetec.android.ui.SettingsFragment;
import ro.ixmetec.android.utils.LocalUtils;
import webservice.WebService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The account jobs (register, log in, recover, change the PIN, personal settings) through MainActivity, against the web service. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * Each test instance starts the service; ws reads user ids, PINs and profiles from the
     * server's side.
     */
    private final WebService ws = WebService.start();

    @Before
    public void freshProcess() throws Exception {
        // Clears the static database helper and the login state left by the previous test, so each
        // test sees a first launch.
        AppRun.freshProcess();
    }

    @Test
    public void registerMakesTheAccountAndShowsTheSummary() throws Exception {
        final String email = "acct.new@example.com";
        final MainActivity app = AppRun.start();
        registerStep1(app, email, "2468");
        AppRun.waitFor(() -> AppRun.screen(app) instanceof Register2Fragment);

        // Twelve days back, keeping the current time of day. Only the calendar day is compared
        // later, through day().
        Date last = daysAgo(12);
        AppRun.click(app, R.id.etRegister2LastPeriod);
        AppRun.pickDate(app, R.id.dpkRegister2LastM, last);
        AppRun.click(app, R.id.etRegister2PeriodCycle);
        // Cycle length from the first list, duration from the next; device() and server() print
        // them as 30/4.
        pickItem("30");
        AppRun.click(app, R.id.etRegister2PeriodDuration);
        pickItem("4");
        AppRun.click(app, R.id.btRegister2Continue);
        AppRun.waitFor(() -> AppRun.screen(app) instanceof HomeFragment);

        // The id the server assigned must also be the one the app keeps in memory and in the
        // user_id preference.
        int id = ws.userId(email);
        assertEquals(id, LocalUtils.USER_ID);
        assertEquals(id, LocalUtils.getPrefMgr().getInt("user_id", -1));
        assertEquals(app.getString(R.string.txt_account_create_ok), AppRun.alert());
        assertEquals(email + " 2468 " + day(last) + " 30/4", device(id));
        assertEquals(day(last) + " 30/4", server(email));
    }

    @Test
    public void logInTakesTheProfileFromTheServer() throws Exception {
        String email = "acct.login@example.com";
        Date last = daysAgo(5);
        // The account exists only on the server, with treatment alerts off, so all the device ends
        // up with must come from logging in.
        account(email, "1357", day(last) + "&menstruation_period=31&menstruation_duration=6&treatment_alert=0");
        final MainActivity app = AppRun.start();
        AppRun.click(app, R.id.btRegisterLogin);
        logIn(app, email, "1357");
        AppRun.waitFor(() -> AppRun.screen(app) instanceof HomeFragment);

        int id = ws.userId(email);
        assertEquals(id, LocalUtils.USER_ID);
        assertEquals(email + " 1357 " + day(last) + " 31/6", device(id));
        assertEquals(0, user(id).treatment_alert);
        // appointment_alert was not part of the created profile, and the test expects 1 for it.
        assertEquals(1, user(id).appointment_alert);
    }

    @Test
    public void theServersRefusalsShowTheirAlerts() throws Exception {
        String email = "acct.taken@example.com";
        account(email, "1111", day(daysAgo(3)) + "&menstruation_period=28&menstruation_duration=5");
        final MainActivity app = AppRun.start();
        registerStep1(app, email, "2222");
        // The email is already on the server, so registration is refused and the screen does not
        // move on.
        waitForAlert(app, R.string.err_email_exists);
        assertTrue(AppRun.screen(app) instanceof RegisterFragment);

        AppRun.click(app, R.id.btRegisterLogin);
        logIn(app, email, "9999");
        waitForAlert(app, R.string.err_bad_login);
        assertTrue(AppRun.screen(app) instanceof LoginFragment);

        AppRun.click(app, R.id.btLoginForgot);
        ((EditText) app.findViewById(R.id.etRecoverEmail)).setText("acct.nobody@example.com");
        AppRun.click(app, R.id.btRecoverEmail);
        waitForAlert(app, R.string.err_not_an_account);
        assertTrue(AppRun.screen(app) instanceof RecoverFragment);
        // None of the three refusals changed the server's PIN.
        assertEquals("1111", ws.password(email));
    }

    @Test
    public void recoveringThePinForgetsTheLocalLogin() throws Exception {
        String email = "acct.forgot@example.com";
        AppRun.signedIn(email, "8642");
        // signedIn left the account stored on the device, so a new launch asks for the PIN first.
        final MainActivity app = AppRun.start(); // opened again: the PIN screen
        AppRun.click(app, R.id.btSecurityRecover);
        ((EditText) app.findViewById(R.id.etRecoverEmail)).setText(email);
        AppRun.click(app, R.id.btRecoverEmail);
        waitForAlert(app, R.string.txt_password_recovered);
        assertTrue(AppRun.screen(app) instanceof LoginFragment);
        // Recovery logs out on the device: the id and the loaded user are cleared. The preference
        // reads -1 although 0 is the default passed to getInt, so -1 was written, not just
        // removed.
        assertEquals(-1, LocalUtils.USER_ID);
        assertNull(LocalUtils.LOADED_USER);
        assertEquals(-1, LocalUtils.getPrefMgr().getInt("user_id", 0));

        // The server set a new PIN during recovery; ws.password reads it directly.
        logIn(app, email, ws.password(email)); // the PIN the mail would bring
        AppRun.waitFor(() -> AppRun.screen(app) instanceof HomeFragment);
    }

    @Test
    public void changingThePinReachesTheServer() throws Exception {
        String email = "acct.change@example.com";
        final MainActivity app = AppRun.signedIn(email, "1234");
        int id = ws.userId(email);
        // Another device changed it meanwhile: the server refuses, and this device keeps the PIN it had.
        post("ChangePassword", "user_id=" + id + "&old_password=1234&new_password=9999");
        AppRun.click(app, R.id.btHomeSetari);
        AppRun.click(app, R.id.btSettingsChangePassword);
        AppRun.type(app, "1234", R.id.etChangePasswordOld1, R.id.etChangePasswordOld2, R.id.etChangePasswordOld3, R.id.etChangePasswordOld4);
        AppRun.type(app, "5678", R.id.etChangePasswordNew1, R.id.etChangePasswordNew2, R.id.etChangePasswordNew3, R.id.etChangePasswordNew4);
        AppRun.type(app, "5678", R.id.etChangePasswordRepeat1, R.id.etChangePasswordRepeat2, R.id.etChangePasswordRepeat3,
                R.id.etChangePasswordRepeat4);
        AppRun.click(app, R.id.btChangePasswordSave);
        AppRun.waitFor(() -> "Parola veche este incorectă".equals(AppRun.alert()));
        assertEquals("1234", user(id).password);

        // The server is put back to 1234 and Save is pressed again without retyping, so this time
        // the old PIN the app sends matches.
        post("ChangePassword", "user_id=" + id + "&old_password=9999&new_password=1234");
        AppRun.click(app, R.id.btChangePasswordSave);
        waitForAlert(app, R.string.txt_password_changed);

        assertEquals("5678", ws.password(email));
        assertEquals("5678", user(ws.userId(email)).password);
        assertEquals(1, user(ws.userId(email)).is_sync);
        assertTrue(AppRun.screen(app) instanceof SettingsFragment);
    }

    @Test
    public void personalSettingsReachTheServer() throws Exception {
        final String email = "acct.cycle@example.com";
        final MainActivity app = AppRun.signedIn(email, "4321");
        // With no known last period, the date button's label must show today's date, as the next
        // line checks.
        LocalUtils.LOADED_USER.menstruation_last_date = null; // no last period known yet: today is offered
        AppRun.click(app, R.id.btHomeSetari);
        AppRun.click(app, R.id.btSettingsPersonal);
        assertEquals("Dat\u0103 venire menstrua\u0163ie: " + CommonUtils.formatDTShortRo(new Date()), AppRun.text(app, R.id.btPersonalSettingsDataCiclu));
        Date last = daysAgo(3);
        AppRun.click(app, R.id.btPersonalSettingsDataCiclu);
        AppRun.pickDate(app, R.id.dpkPersonalSettingsDataMenstra, last);
        AppRun.click(app, R.id.btPersonalSettingsDurataCiclu);
        // The same picker id serves both values, opened again by the next button.
        AppRun.pickNumber(app, R.id.npPersonalSettings, 32);
        AppRun.click(app, R.id.btPersonalSettingsDurataMenstra);
        AppRun.pickNumber(app, R.id.npPersonalSettings, 6);
        AppRun.click(app, R.id.btPersonalSettingsSave);
        assertTrue(AppRun.screen(app) instanceof SettingsFragment);
        // Save returns to Settings at once, and the upload finishes later. The test waits until
        // the local user is marked synced before reading the server.
        AppRun.waitFor(() -> user(ws.userId(email)).is_sync == 1);

        assertEquals(day(last) + " 32/6", server(email));
        assertEquals(email + " 4321 " + day(last) + " 32/6", device(ws.userId(email)));
    }

    private void registerStep1(MainActivity app, String email, String pin) {
        ((EditText) app.findViewById(R.id.etRegisterEmail)).setText(email);
        // The same PIN goes into both rows, one character per box.
        AppRun.type(app, pin, R.id.etRegisterPass11, R.id.etRegisterPass12, R.id.etRegisterPass13, R.id.etRegisterPass14);
        AppRun.type(app, pin, R.id.etRegisterPass21, R.id.etRegisterPass22, R.id.etRegisterPass23, R.id.etRegisterPass24);
        AppRun.click(app, R.id.btRegisterContinue);
    }

    private void logIn(MainActivity app, String email, String pin) {
        ((EditText) app.findViewById(R.id.etLoginEmail)).setText(email);
        AppRun.type(app, pin, R.id.etLoginPass1, R.id.etLoginPass2, R.id.etLoginPass3, R.id.etLoginPass4);
        AppRun.click(app, R.id.btLoginLogin);
    }

    /** An account on the web service only (its CreateProfile call); {@code rest} is the date and the other form fields. */
    private void account(String email, String pin, String rest) throws Exception {
        // The date value opens rest, so rest must begin with the yyyy-MM-dd day, followed by any
        // other fields as &name=value pairs. Nothing here is URL-encoded.
        post("CreateProfile", "email=" + email + "&password=" + pin + "&menstruation_last_date=" + rest);
    }

    /** A call to the web service's endpoint {@code name}, as another device makes it. */
    private static void post(String name, String body) throws Exception {
        // Writing to an HttpURLConnection's output stream makes the request a POST. Any status but
        // 200 fails the test.
        HttpURLConnection http = (HttpURLConnection) new URL("http://api.example/ws/" + name).openConnection();
        http.setDoOutput(true);
        try (OutputStream out = http.getOutputStream()) {
            out.write(body.getBytes("UTF-8"));
        }
        assertEquals(200, http.getResponseCode());
    }

    /** The server's profile: last period day, cycle/period lengths (UpdateProfile sends the date with a time of day). */
    private String server(String email) {
        Map<String, String> p = ws.profile(email);
        // substring(0, 10) keeps only the yyyy-MM-dd part and drops the time of day.
        return p.get("menstruation_last_date").substring(0, 10) + " " + p.get("menstruation_period") + "/" + p.get("menstruation_duration");
    }

    /** The device's DBUser: email, PIN, last period day, cycle/period lengths. */
    private String device(int id) {
        DBUser u = user(id);
        // After the email and PIN, this has the same layout as server(), so tests compare the
        // shared part of both strings.
        return u.email + " " + u.password + " " + day(u.menstruation_last_date) + " " + u.menstruation_period + "/" + u.menstruation_duration;
    }

    private static DBUser user(int id) {
        return AppRun.databaseHelper().getUserRD().queryForId(id);
    }

    private static String day(Date d) {
        // The day of the date in the default time zone, so dates stored with a time of day compare
        // by calendar day only.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(d);
    }

    private static Date daysAgo(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -days);
        return c.getTime();
    }

    /** Taps the entry of the open list dialog that reads {@code item}. */
    private static void pickItem(String item) {
        // Each entry is matched with equals on its text, and the first match is clicked before its
        // posted work runs. If no entry matches, the test fails.
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < list.getListView().getCount(); i++) {
            if (item.equals(list.getListView().getItemAtPosition(i))) {
                shadowOf(list).clickOnItem(i);
                AppRun.idle();
                return;
            }
        }
        fail("no " + item + " in the list");
    }

    private static void waitForAlert(MainActivity app, int text) throws Exception {
        // Waits until the newest alert that is not a progress dialog shows that resource's text.
        AppRun.waitFor(() -> app.getString(text).equals(AppRun.alert()));
    }

}
