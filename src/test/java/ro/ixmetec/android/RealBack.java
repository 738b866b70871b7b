package ro.ixmetec.android;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * The host's part of Back: Android's own Activity.onBackPressed, which pops the fragment back stack
 * (Robolectric's ShadowActivity only finishes). Registered for every test in robolectric.properties.
 */
@Implements(Activity.class)
public class RealBack extends ShadowActivity {
    @RealObject private Activity real;

    @Implementation
    protected void onBackPressed() {
        reflector(Back.class, real).onBackPressed();
    }

    @ForType(Activity.class)
    interface Back {
        @Direct void onBackPressed();
    }
}
