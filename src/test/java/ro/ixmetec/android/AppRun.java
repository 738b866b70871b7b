package ro.ixmetec.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.res.Resources;
import android.os.Looper;
import android.os.SystemClock;

import com.j256.ormlite.dao.DaoManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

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
import java.util.Date;
import java.util.List;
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

    /** The latest MainActivity's controller (to rebuild it, as the system does after a process restore). */
    public static ActivityController<MainActivity> main;

    /** Launches MainActivity, lets its splash run and finish, and hands the result back, as the host does. */
    public static MainActivity start() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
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
        databaseHelper().getUserRD().createOrUpdate(user);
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

    /** The app's database helper, the one its screens use. */
    public static DatabaseHelper databaseHelper() {
        return DatabaseHelper.getHelper(IxmeTec.getInstance());
    }

    /** The text of the TextView (or EditText) with that id. */
    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The message of the latest alert, null if none (the spinner, a ProgressDialog, is an AlertDialog too: skipped). */
    public static String alert() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof AlertDialog && !(shown.get(i) instanceof ProgressDialog)) {
                return String.valueOf(shadowOf((AlertDialog) shown.get(i)).getMessage());
            }
        }
        return null;
    }

    /** Turns the open date picker with that id to the day of the date and runs what it posted. */
    public static void pickDate(Activity a, int picker, Date date) {
        Calendar day = Calendar.getInstance();
        day.setTime(date);
        ((DatePicker) a.findViewById(picker)).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        idle();
    }

    /** Types the value into the box of the open number picker with that id and confirms it, as on the keyboard. */
    public static void pickNumber(Activity a, int picker, int value) {
        NumberPicker np = a.findViewById(picker);
        EditText box = np.findViewById(Resources.getSystem().getIdentifier("numberpicker_input", "id", "android"));
        box.requestFocus();
        box.setText(String.valueOf(value));
        box.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
    }

    /** A finger on a row of the list, through the list's touch listener: a tap, or a slow drag through the given x offsets. */
    public static void fingerOnRow(ListView list, int row, float... moves) {
        View v = list.getChildAt(row);
        float x = 20, y = v.getTop() + v.getHeight() / 2f;
        View.OnTouchListener touch = shadowOf(list).getOnTouchListener();
        long down = SystemClock.uptimeMillis();
        sendTouch(list, touch, down, MotionEvent.ACTION_DOWN, x, y);
        for (float m : moves) {
            SystemClock.sleep(100);
            sendTouch(list, touch, down, MotionEvent.ACTION_MOVE, x = 20 + m, y);
        }
        SystemClock.sleep(300);
        sendTouch(list, touch, down, MotionEvent.ACTION_UP, x, y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** One finger event to the list's touch listener, to the list itself when the listener leaves it. */
    private static void sendTouch(ListView list, View.OnTouchListener touch, long down, int action, float x, float y) {
        MotionEvent ev = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        if (!touch.onTouch(list, ev)) list.onTouchEvent(ev);
        ev.recycle();
    }
}
