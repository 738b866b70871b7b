package com.telvezo.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class CommonUtils {

    /**
     * Typefaces already loaded from the assets, by file name. Adapters apply fonts in getView, so
     * every font file is read only once.
     */
    private static final HashMap<String, Typeface> mFonts = new HashMap<String, Typeface>();

    /**
     * Sets the asset font on a TextView (or subclass). A null view or a font that cannot be
     * loaded leaves the view as it is.
     */
    public static void applyFontOnView(Context c, View v, String assetFont) {
        if (!(v instanceof TextView))
            return;

        Typeface tf = mFonts.get(assetFont);
        if (tf == null) {
            try {
                tf = Typeface.createFromAsset(c.getAssets(), assetFont);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            mFonts.put(assetFont, tf);
        }
        ((TextView) v).setTypeface(tf);
    }

    public static void hideSoftKeyboard(Context c, View focused) {
        if (focused == null)
            return;

        InputMethodManager imm = (InputMethodManager) c.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
    }

    /**
     * Focuses the view and asks for the soft keyboard, forcing it when the implicit request is
     * refused. Returns whether the keyboard was shown.
     */
    public static boolean showSoftKeyboardEx(Context c, View v) {
        v.requestFocus();

        InputMethodManager imm = (InputMethodManager) c.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT))
            return true;
        return imm.showSoftInput(v, InputMethodManager.SHOW_FORCED);
    }

    public static float convertDpToPx(Context c, float dp) {
        return dp * c.getResources().getDisplayMetrics().density;
    }

    /**
     * "yyyy-MM-dd HH:mm:ss" in the default time zone, the date format of the web services.
     * strtotime reads it back. null gives null.
     */
    public static String dateToSQLStr(Date d) {
        if (d == null)
            return null;

        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(d);
    }

    /**
     * Short Romanian date for display, e.g. "5 martie 2021". null gives "".
     */
    public static String formatDTShortRo(Date d) {
        if (d == null)
            return "";

        return new SimpleDateFormat("d MMMM yyyy", new Locale("ro")).format(d);
    }

    public static boolean isOnline(Context c) {
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        return ni != null && ni.isConnected();
    }

    /**
     * The versionCode of this package.
     */
    public static int getAppVersion(Context c) {
        try {
            PackageInfo pi = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            return pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * The versionName of this package as a label, e.g. "v1.0".
     */
    public static String getDisplayAppVersion(Context c) {
        try {
            PackageInfo pi = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            return "v" + pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
