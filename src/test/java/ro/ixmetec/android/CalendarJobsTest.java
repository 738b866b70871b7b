package ro.ixmetec.android;

import android.app.Activity;
import android.app.Instrumentation;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.NetworkDispatcher;
import com.commonsware.cwac.pager.ArrayPagerAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import ro.ixmetec.android.dbmodels.*;
import ro.ixmetec.android.ui.*;
import ro.ixmetec.android.utils.LocalUtils;
import ro.ixmetec.android.widget.*;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The month calendar, logging a day, the summary and the advice, reached from MainActivity's menu. */
@RunWith(RobolectricTestRunner.class)
public class CalendarJobsTest {

    private final Instrumentation host = ((android.app.ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation();

    @Before
    public void setUp() throws Exception {
        AppRun.freshProcess();
    }

    /** Starts the activity the caller asked for a result, as Android would: the caller stops, the new one comes up. */
    private <A extends Activity> ActivityController<A> open(Activity caller, Class<A> type) {
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        host.callActivityOnPause(caller);
        host.callActivityOnStop(caller);
        return Robolectric.buildActivity(type, started.intent).setup();
    }

    /** The finished activity's result goes back to its caller, which restarts, gets it and resumes. */
    private void close(ActivityController<?> done, Activity caller) {
        Activity a = done.get();
        assertTrue(a.isFinishing());
        done.pause().stop().destroy();
        host.callActivityOnRestart(caller);
        host.callActivityOnStart(caller);
        shadowOf(caller).receiveResult(a.getIntent(), shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
        host.callActivityOnResume(caller);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    /** The month page shown; its TextureView gets its surface here, the host's part that Robolectric leaves out. */
    private static MonthViewFragment page(ActivityController<CalendarActivity> cal) {
        ViewPager vp = cal.get().findViewById(R.id.vpCalendar);
        @SuppressWarnings("unchecked")
        MonthViewFragment f = ((ArrayPagerAdapter<MonthViewFragment>) vp.getAdapter()).getExistingFragment(vp.getCurrentItem());
        if (f.mThread == null) {
            f.onSurfaceTextureAvailable(new SurfaceTexture(false), f.getSurface().getWidth(), f.getSurface().getHeight());
        }
        return f;
    }

    private static Cell day(MonthViewFragment f, int dayOfMonth) {
        for (int row = 1; row < 7; row++) {
            for (Cell c : f.mThread.mCells[row]) {
                if (!(c instanceof GrayCell) && c.getDayOfMonth() == dayOfMonth) return c;
            }
        }
        throw new AssertionError("no day " + dayOfMonth);
    }

    /** The icons drawn at the bottom of a day's cell. */
    @SuppressWarnings("unchecked")
    private static List<Integer> icons(Cell c) throws Exception {
        Field f = Cell.class.getDeclaredField("mBottomDrawables");
        f.setAccessible(true);
        return new ArrayList<>((List<Integer>) f.get(c));
    }

    /** Clicks the page header's previous (0) or next (2) month label. */
    private static void header(MonthViewFragment f, int which) {
        ViewGroup content = (ViewGroup) ((ViewGroup) f.getView()).getChildAt(0);
        ((ViewGroup) content.getChildAt(0)).getChildAt(which).performClick();
        AppRun.idle();
    }

    /** Taps the 15th on the shown page as a finger would (down, up, the double-tap time passing), picks a choice on the day screen, and comes back. */
    private void log(ActivityController<CalendarActivity> cal, int choice) {
        MonthViewFragment f = page(cal);
        Rect r = day(f, 15).getBound();
        float x = r.centerX() + f.getDX(), y = r.centerY() + f.getDY();
        long t = SystemClock.uptimeMillis();
        f.getView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        f.getView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        ActivityController<AddCalendarEventActivity> event = open(cal.get(), AddCalendarEventActivity.class);
        AppRun.click(event.get(), choice);
        close(event, cal.get());
    }

    /** The first of a month (0 = this one, 1 = the next...), at midnight; moved further with add/set as needed. */
    private static Calendar month(int add) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.MONTH, add);
        for (int field : new int[]{Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND}) c.set(field, 0);
        return c;
    }

    /** The network threads of the request queues alive in this process. */
    private static long volleyWorkers() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher && t.isAlive()).count();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString().trim();
    }

    @Test
    public void monthCalendarShowsTheCycleAndLeadsBackToTheMenu() throws Exception {
        MainActivity app = AppRun.signedIn("cal-month@example.com", "1357");
        // The next month has its own journal row: a 7-day period from its 1st, in a 35-day cycle.
        Calendar next = month(1);
        DBJurnal jurnal = new DBJurnal(LocalUtils.LOADED_USER);
        jurnal.month = next.get(Calendar.MONTH);
        jurnal.year = next.get(Calendar.YEAR);
        jurnal.menstruation_date = next.getTime();
        jurnal.menstruation_duration = 7;
        jurnal.menstruation_period = 35;
        AppRun.databaseHelper().saveJurnal(jurnal);

        AppRun.click(app, R.id.btHomeCalendar);
        ActivityController<CalendarActivity> cal = open(app, CalendarActivity.class);
        MonthViewFragment shown = page(cal);
        Calendar today = Calendar.getInstance();
        assertEquals(Arrays.asList(today.get(Calendar.YEAR), today.get(Calendar.MONTH)), Arrays.asList(shown.getYear(), shown.getMonth()));
        // The user's cycle (no journal row this month) began 10 days ago: today is day 11 of 28, a fertile day.
        assertEquals(PinkCell.class, day(shown, today.get(Calendar.DAY_OF_MONTH)).getClass());

        header(shown, 2);
        shown = page(cal);
        assertEquals(Arrays.asList(next.get(Calendar.YEAR), next.get(Calendar.MONTH)), Arrays.asList(shown.getYear(), shown.getMonth()));
        for (int d = 1; d <= 7; d++) assertEquals("day " + d, RedCell.class, day(shown, d).getClass());
        assertEquals(Cell.class, day(shown, 8).getClass());
        header(shown, 0);
        header(page(cal), 0);
        assertEquals(month(-1).get(Calendar.MONTH), page(cal).getMonth());
        AppRun.click(cal.get(), R.id.btHomeCalendar);
        assertEquals(today.get(Calendar.MONTH), page(cal).getMonth());

        // Each other menu button closes the calendar and MainActivity opens that screen.
        int[] buttons = {R.id.btHomeJurnal, R.id.btHomeSumar, R.id.btHomeSfaturi, R.id.btHomeSetari};
        Class<?>[] screens = {JurnalFragment.class, HomeFragment.class, AdvicesCatFragment.class, SettingsFragment.class};
        for (int i = 0; i < buttons.length; i++) {
            if (i > 0) {
                AppRun.click(app, R.id.btHomeCalendar);
                cal = open(app, CalendarActivity.class);
            }
            AppRun.click(cal.get(), buttons[i]);
            close(cal, app);
            assertEquals(screens[i], AppRun.screen(app).getClass());
        }
        // Back from the background, the calendar closes and the app asks for the PIN.
        long workers = volleyWorkers();
        AppRun.click(app, R.id.btHomeCalendar);
        cal = open(app, CalendarActivity.class);
        cal.pause().stop().restart().resume();
        close(cal, app);
        assertEquals(SecurityFragment.class, AppRun.screen(app).getClass());
        // The request queue its return tracking started ends with it.
        AppRun.waitFor(() -> volleyWorkers() == workers);
    }

    @Test
    public void loggedDayIsSavedAndShownOnTheCalendar() throws Exception {
        MainActivity app = AppRun.signedIn("cal-day@example.com", "2468");
        AppRun.click(app, R.id.btHomeCalendar);
        ActivityController<CalendarActivity> cal = open(app, CalendarActivity.class);
        log(cal, R.id.btCalendarEventFlow2);
        log(cal, R.id.btCalendarEventMood1);
        log(cal, R.id.btCalendarEventSex2);

        Calendar day = month(0);
        day.set(Calendar.DAY_OF_MONTH, 15);
        List<DBCalendar> rows = AppRun.databaseHelper().getCalendarDB().queryForAll();
        assertEquals(1, rows.size());
        DBCalendar row = rows.get(0);
        assertEquals(day.getTime(), row.in_dts);
        assertEquals(LocalUtils.USER_ID, row.duser.id);
        assertEquals(Arrays.asList(2, 1, 2), Arrays.asList(row.menstrual_flow, row.mood, row.sexual_contact));
        assertEquals(Arrays.asList(R.drawable.ic_drop_double, R.drawable.ic_heart_red, R.drawable.ic_moaca_orange),
                icons(day(page(cal), 15)));

        // The same choice again clears it.
        log(cal, R.id.btCalendarEventFlow2);
        assertEquals(0, AppRun.databaseHelper().getCalendarDB().queryForId(row.id).menstrual_flow);
        assertEquals(Arrays.asList(R.drawable.ic_heart_red, R.drawable.ic_moaca_orange), icons(day(page(cal), 15)));
        // The day screen's menu goes through the calendar back to MainActivity.
        log(cal, R.id.btHomeSfaturi);
        close(cal, app);
        assertEquals(AdvicesCatFragment.class, AppRun.screen(app).getClass());
    }

    @Test
    public void summaryShowsCycleDayNextTreatmentAppointmentAndAdvice() throws Exception {
        final MainActivity app = AppRun.signedIn("cal-summary@example.com", "1122");
        Calendar tomorrow = month(0);
        tomorrow.set(Calendar.DATE, Calendar.getInstance().get(Calendar.DATE) + 1);
        tomorrow.set(Calendar.HOUR_OF_DAY, 8);
        // Saved as the journal screens save them: not yet synced, so the next summary syncs first.
        DBTreatment pill = new DBTreatment();
        pill.name = "Magneziu";
        pill.dstart = tomorrow.getTime();
        pill.duration = 3;
        pill.daily_quantity = 2;
        pill.periodicity = 12;
        pill.duser = LocalUtils.LOADED_USER;
        AppRun.databaseHelper().getTreatmentDB().create(pill);
        DBAppointment visit = new DBAppointment();
        visit.name = "Control anual";
        tomorrow.set(Calendar.HOUR_OF_DAY, 10);
        tomorrow.set(Calendar.MINUTE, 30);
        visit.in_dts = tomorrow.getTime();
        visit.duser = LocalUtils.LOADED_USER;
        AppRun.databaseHelper().getAppointmentDB().create(visit);
        LocalUtils.LAST_SYNC_NS = 0;

        // Sumar from the third menu screen: the sync's answer goes on to the summary, not back to the previous screen.
        AppRun.click(app, R.id.btHomeSfaturi);
        AppRun.click(app, R.id.btHomeSetari);
        AppRun.click(app, R.id.btHomeSumar);
        AppRun.waitFor(() -> LocalUtils.LAST_SYNC_NS > 0);
        assertTrue(AppRun.screen(app) instanceof HomeFragment);
        View home = AppRun.screen(app).getView();
        assertEquals("Ziua 11", text(home, R.id.tvHomeCalendarDay));
        assertEquals("Perioadă fertilă", text(home, R.id.tvHomeCalendarText));
        String when = LocalUtils.DAYS_NAMES[tomorrow.get(Calendar.DAY_OF_WEEK) - 1] + ", " + tomorrow.get(Calendar.DATE)
                + " " + LocalUtils.MONTH_NAMES[tomorrow.get(Calendar.MONTH)];
        ViewGroup treatments = home.findViewById(R.id.llHomeTratament);
        assertEquals("0800 - " + when, ((TextView) treatments.getChildAt(0)).getText().toString());
        assertEquals("Magneziu", ((TextView) treatments.getChildAt(1)).getText().toString());
        ViewGroup appointments = home.findViewById(R.id.llHomeProgramari);
        assertEquals("1030 - " + when, ((TextView) appointments.getChildAt(0)).getText().toString());
        assertEquals("Control anual", ((TextView) appointments.getChildAt(1)).getText().toString());
        // The advice is one of those the sync brought.
        List<String> advices = new ArrayList<>();
        for (DBAdvice a : AppRun.databaseHelper().getAdviceDB().queryForAll()) advices.add(Html.fromHtml(a.text).toString().trim());
        assertEquals(8, advices.size());
        assertTrue(advices.contains(text(home, R.id.tvHomeSfatText)));
    }

    @Test
    public void adviceCategoriesLeadToTheirAdvices() throws Exception {
        MainActivity app = AppRun.signedIn("cal-advice@example.com", "3344");
        AppRun.click(app, R.id.btHomeSfaturi);
        ListView list = app.findViewById(R.id.lvAdicesCat);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) shown.add(text(list.getAdapter().getView(i, null, list), R.id.tvAdvicesCatItem));
        assertEquals(Arrays.asList("Igienă intimă", "Stare de bine", "Investigații"), shown);

        list.performItemClick(null, 1, 1);
        assertTrue(AppRun.screen(app) instanceof AdvicesFragment);
        assertEquals("Stare de bine", text(AppRun.screen(app).getView(), R.id.tvAllBack));
        list = app.findViewById(R.id.lvAdvices);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Dormiți 7-8 ore pe noapte și păstrați un program regulat de somn.",
                text(list.getAdapter().getView(0, null, list), R.id.tvAdvicesItem));
    }
}
