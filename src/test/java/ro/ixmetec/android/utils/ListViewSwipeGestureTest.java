/*
 * Drives the swipe gesture of a four-row ListView with synthetic touch events, with no real touch
 * dispatch, and checks what reaches the callbacks. setUp lays the list out at 480x800, so rows
 * exist, and installs the gesture in dismiss mode. Its callbacks record dismissals and clicks.
 * drag and send build the event stream with a shared down time and spaced event times. idle then
 * lets the main looper finish the animations before anything is asserted.
 */
package ro.ixmetec.android.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ListViewSwipeGestureTest {

    private ListView listView;
    private ListViewSwipeGesture gesture;
    /**
     * Each onDismiss call adds its position array here, so a test can check both how many
     * dismissals happened and which rows they named.
     */
    private final List<int[]> dismissed = new ArrayList<int[]>();
    private final List<Integer> clicks = new ArrayList<Integer>();
    /**
     * Counts clicks that reach the ListView's own item click listener; both tests expect zero
     * here, alongside the gesture's own click callback.
     */
    private int itemClicks;
    /**
     * Holds gesture.isInAction() as it was at the moment onDismiss ran, because the flag has
     * changed again by the time the test asserts.
     */
    private boolean inActionAtDismiss;
    /**
     * The down time of the current stroke; every event of one gesture must carry the same value,
     * so drag and the tap test set it just before ACTION_DOWN.
     */
    private long downTime;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        listView = new ListView(activity);
        listView.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1,
                new String[]{"a", "b", "c", "d"}));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                itemClicks++;
            }
        });
        activity.setContentView(listView);
        // Measuring and laying out the list creates its row views, which getChildAt in the tests
        // needs.
        listView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        listView.layout(0, 0, 480, 800);

        gesture = new ListViewSwipeGesture(listView, new ListViewSwipeGesture.TouchCallbacks() {
            public void FullSwipeListView(int position) {
            }

            public void HalfSwipeListView(int position) {
            }

            public void LoadDataForScroll(int count) {
            }

            public void onDismiss(ListView lv, int[] reverseSortedPositions) {
                dismissed.add(reverseSortedPositions);
                inActionAtDismiss = gesture.isInAction();
            }

            public void OnClickListView(int position) {
                clicks.add(position);
            }
        }, activity);
        gesture.SwipeType = ListViewSwipeGesture.Dismiss;
        listView.setOnTouchListener(gesture);
    }

    @Test
    public void swipeDismissesTheRowAndShortDragSnapsBack() {
        View row = listView.getChildAt(1);
        // Events are sent at the vertical middle of row 1, so the gesture maps them to position 1.
        float y = row.getTop() + row.getHeight() / 2f;

        // A 40 px drag, from x 20 to 60, is expected to leave no dismissal and to return the row
        // to translation 0.
        drag(y, 20, 60, 60);
        idle();
        assertTrue(dismissed.isEmpty());
        assertEquals(0f, row.getTranslationX(), 0f);

        // A 380 px drag of the 480 px wide list is expected to dismiss row 1.
        drag(y, 20, 150, 400);
        // Checked before idle: the gesture is still busy while its dismiss animation waits on the
        // looper.
        assertTrue(gesture.isInAction());
        idle();
        assertEquals(1, dismissed.size());
        assertArrayEquals(new int[]{1}, dismissed.get(0));
        assertFalse(inActionAtDismiss);
        assertTrue(clicks.isEmpty());
        assertEquals(0, itemClicks);
    }

    @Test
    public void tapCallsOnClickListViewOnlyOnce() {
        View row = listView.getChildAt(2);
        float y = row.getTop() + row.getHeight() / 2f;

        downTime = SystemClock.uptimeMillis();
        // Down and up 1 px and 50 ms apart form a tap; the test expects exactly one
        // OnClickListView call, for position 2.
        send(MotionEvent.ACTION_DOWN, 50, y);
        SystemClock.sleep(50);
        send(MotionEvent.ACTION_UP, 51, y);
        idle();

        assertEquals(1, clicks.size());
        assertEquals(2, (int) clicks.get(0));
        assertEquals(0, itemClicks);
        assertTrue(dismissed.isEmpty());
    }

    /** Down at x0, two slow moves to x1 and x2, a pause, then up: no fling. */
    private void drag(float y, float x0, float x1, float x2) {
        downTime = SystemClock.uptimeMillis();
        send(MotionEvent.ACTION_DOWN, x0, y);
        // The sleeps advance the test clock that stamps each event, keeping the move speed low;
        // the 300 ms pause before ACTION_UP keeps it from counting as a fling.
        SystemClock.sleep(100);
        send(MotionEvent.ACTION_MOVE, x1, y);
        SystemClock.sleep(100);
        send(MotionEvent.ACTION_MOVE, x2, y);
        SystemClock.sleep(300);
        send(MotionEvent.ACTION_UP, x2, y);
    }

    /** What View.dispatchTouchEvent does: the listener first, the ListView if it declines. */
    private void send(int action, float x, float y) {
        // The event time comes from the same clock that the sleeps advance, so the gaps between
        // events are what the gesture measures.
        MotionEvent ev = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        if (!gesture.onTouch(listView, ev))
            listView.onTouchEvent(ev);
        // The event goes back to the pool only after both the listener and, where needed, the
        // ListView have seen it.
        ev.recycle();
    }

    private void idle() {
        // Runs every main-looper task due within the next two seconds, which lets animations and
        // posted callbacks finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }
}
