package ro.ixmetec.android;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;

import com.j256.ormlite.dao.DaoManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import ro.ixmetec.android.utils.DatabaseHelper;
import ro.ixmetec.android.utils.LocalUtils;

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
        Activity splash = Robolectric.buildActivity(LoaderActivity.class, loader.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        if (!splash.isFinishing()) throw new AssertionError("the splash screen did not finish");
        shadow.receiveResult(loader.intent, Activity.RESULT_CANCELED, null);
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
}
