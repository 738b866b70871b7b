package ro.ixmetec.android;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;

import com.j256.ormlite.dao.DaoManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonParser;

import java.io.OutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.time.Duration;
import java.util.concurrent.Callable;

import ro.ixmetec.android.dbmodels.DBUser;
import ro.ixmetec.android.ui.HomeFragment;
import ro.ixmetec.android.utils.DatabaseHelper;
import ro.ixmetec.android.utils.LocalUtils;

import webservice.WebService;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test support: starts the app the way Android would (MainActivity, then the LoaderActivity it starts for a result),
 * with the process-wide state of a fresh process.
 */
public class AppRun {

    /** Forgets what a previous test left in the statics of this process (the database helper, the logged-in state). */
    public static void freshProcess() throws Exception {
        Field helper = DatabaseHelper.class.getDeclaredField("mHelper");
        helper.setAccessible(true);
        helper.set(null, null);
        DaoManager.clearCache();
        LocalUtils.USER_ID = -1;
        LocalUtils.LOADED_USER = null;
        LocalUtils.LAST_SYNC_NS = 0;
        LocalUtils.DEVICE_REG_ID = "";
        LocalUtils.APP_DISCLAIMER = "";
        LocalUtils.APP_INFO = "";
        LocalUtils.resetTreatmentUpdate();
        LocalUtils.resetAppointmentUpdate();
    }

    /** Launches MainActivity, lets its splash run and finish, and hands the result back, as the host does. */
    public static MainActivity start() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowActivity shadow = shadowOf(main.get());
        ShadowActivity.IntentForResult loader = shadow.getNextStartedActivityForResult();
        main.pause();
        Activity splash = Robolectric.buildActivity(LoaderActivity.class, loader.intent).setup().get();
        main.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        if (!splash.isFinishing()) throw new AssertionError("the splash screen did not finish");
        main.restart();
        shadow.receiveResult(loader.intent, Activity.RESULT_CANCELED, null);
        main.resume();
        idle();
        return main.get();
    }

    public static Fragment screen(Activity a) {
        idle();
        return a.getFragmentManager().findFragmentById(R.id.container);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (network answers arrive on it), for at most ten seconds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            Thread.sleep(50);
        }
    }

    /**
     * An account made on the web service (its CreateProfile call) and kept on this device, as after a registration:
     * last period 10 days ago, cycle 28 days, period 5 days. The app is started, unlocked with the PIN, synced, and
     * shows the summary.
     */
    public static MainActivity signedIn(String email, String pin) throws Exception {
        WebService.start();
        Calendar last = Calendar.getInstance();
        last.add(Calendar.DATE, -10);
        String date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(last.getTime());
        HttpURLConnection http = (HttpURLConnection) new URL("http://api.example/ws/CreateProfile").openConnection();
        http.setDoOutput(true);
        try (OutputStream out = http.getOutputStream()) {
            out.write(("email=" + URLEncoder.encode(email, "UTF-8") + "&password=" + pin + "&menstruation_last_date=" + date
                    + "&menstruation_period=28&menstruation_duration=5").getBytes(StandardCharsets.UTF_8));
        }
        int id = JsonParser.parseReader(new InputStreamReader(http.getInputStream(), StandardCharsets.UTF_8))
                .getAsJsonObject().getAsJsonObject("data").get("user_id").getAsInt();

        DBUser user = new DBUser();
        user.id = id;
        user.email = email;
        user.password = pin;
        user.menstruation_last_date = last.getTime();
        user.menstruation_period = 28;
        user.menstruation_duration = 5;
        user.is_sync = 1;
        DatabaseHelper.getHelper(IxmeTec.getInstance()).getUserRD().createOrUpdate(user);
        LocalUtils.USER_ID = id;
        LocalUtils.saveUserData();
        LocalUtils.USER_ID = -1;

        final MainActivity app = start();
        type(app, pin, R.id.etSecurityPass1, R.id.etSecurityPass2, R.id.etSecurityPass3, R.id.etSecurityPass4);
        waitFor(() -> screen(app) instanceof HomeFragment);
        return app;
    }

    /** Types one character into each of the given boxes (the 4-box PIN rows), in order. */
    public static void type(Activity a, String chars, int... boxes) {
        for (int i = 0; i < boxes.length; i++) {
            ((EditText) a.findViewById(boxes[i])).setText(chars.substring(i, i + 1));
            idle();
        }
    }

    /** Clicks the view and runs what it posted. */
    public static void click(Activity a, int id) {
        View v = a.findViewById(id);
        v.performClick();
        idle();
    }
}
