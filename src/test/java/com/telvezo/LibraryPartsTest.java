/*
 * Drives three com.telvezo helpers under Robolectric in one test. A SwipeRL row is dragged with
 * hand-made touch events, and a FullScreenTouchHandler must tell a tap from a drag. The signature
 * header from SignatureUtils.getHeaders is recomputed here from the same inputs. Events go
 * straight to dispatchTouchEvent.
 */
package com.telvezo;

import android.app.Activity;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.telvezo.utils.FullScreenTouchHandler;
import com.telvezo.utils.SignatureUtils;
import com.telvezo.views.SwipeRL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ro.ixmetec.android.R;

import static org.junit.Assert.assertEquals;

/** The com.telvezo parts no screen uses: a swipe row, a tap detector and the request signature. */
@RunWith(RobolectricTestRunner.class)
public class LibraryPartsTest {

    /**
     * Down time and event time are the same, and y is 25, the middle of the 50-pixel row, so only
     * the action and x change between calls.
     */
    private static void touch(View v, int action, float x) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, 25, 0));
    }

    @Test
    public void swipeRowTapAndSignature() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // app:dragId / app:buttonId, read through the same obtainStyledAttributes as a layout's XML
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.dragId, "@id/tvAllBack").addAttribute(R.attr.buttonId, "@id/btAllBack").build();
        SwipeRL row = new SwipeRL(activity, attrs);
        View button = new View(activity);
        button.setId(R.id.btAllBack);
        View front = new View(activity);
        front.setId(R.id.tvAllBack);
        row.addView(button, new RelativeLayout.LayoutParams(100, 50));
        row.addView(front, new RelativeLayout.LayoutParams(300, 50));
        // The row is built in code, so no inflater calls onFinishInflate. The method is protected,
        // hence reflection, and invoke still reaches SwipeRL's override, once both children are
        // added.
        Method inflated = View.class.getDeclaredMethod("onFinishInflate"); // as the inflater calls it
        inflated.setAccessible(true);
        inflated.invoke(row);
        activity.setContentView(row);
        // An exact 300x50 measure and layout give the children real bounds, which the getLeft
        // checks below read.
        row.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.EXACTLY));
        row.layout(0, 0, 300, 50);

        touch(row, MotionEvent.ACTION_DOWN, 250);
        touch(row, MotionEvent.ACTION_MOVE, 200);
        touch(row, MotionEvent.ACTION_MOVE, 150);
        // Traced: 250 to 150 is 100 pixels, the button's width, so the front's left edge ends at
        // -100.
        assertEquals(-100, front.getLeft()); // dragged left, uncovering the button
        touch(row, MotionEvent.ACTION_UP, 150);
        touch(row, MotionEvent.ACTION_DOWN, 100);
        touch(row, MotionEvent.ACTION_MOVE, 130);
        touch(row, MotionEvent.ACTION_MOVE, 160);
        // Starting at -100, the move from 100 to 160 is 60 pixels right, giving -40.
        assertEquals(-40, front.getLeft()); // dragged right, it follows the finger
        touch(row, MotionEvent.ACTION_UP, 160);

        final List<View> taps = new ArrayList<>();
        front.setOnTouchListener(new FullScreenTouchHandler() {
            @Override public void onBeforeTouchEvent(View view, MotionEvent event) { }
            @Override public void onRealTouchEvent(View view) { taps.add(view); }
        });
        // A 2-pixel move still counts as a tap; the later 40-pixel move makes a drag.
        touch(front, MotionEvent.ACTION_DOWN, 40);
        touch(front, MotionEvent.ACTION_UP, 42);
        touch(front, MotionEvent.ACTION_DOWN, 40);
        touch(front, MotionEvent.ACTION_MOVE, 80);
        touch(front, MotionEvent.ACTION_UP, 80);
        assertEquals(1, taps.size()); // the tap counts, the swipe does not

        String body = "nume=Ioana Ștefan", url = "http://api.example/ws/SyncProfile";
        Map<String, String> headers = SignatureUtils.getHeaders(body, url, 1700000000, null);
        // The expected value is SHA-1 over POST, the URL, the app key, the timestamp, the body and
        // the secret string, in that order. It is encoded as UTF-8, so the body's non-ASCII letter
        // is hashed as its multi-byte form.
        byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(("POST" + url + SignatureUtils.getAppKey() + 1700000000
                + body + "YOUR_PLATFORM_APP_SECRET").getBytes(StandardCharsets.UTF_8));
        // %040x pads to 40 hex digits, because BigInteger drops the digest's leading zero bytes.
        assertEquals(String.format("%040x", new BigInteger(1, sha1)), headers.get("x-app-signature"));
        assertEquals("1700000000", headers.get("x-app-timestamp"));
        assertEquals(SignatureUtils.getAppKey(), headers.get("x-app-key"));
    }
}
