/*
 * Keeps the server base URL and the driver profile in static strings that the screens read, backed
 * by one private SharedPreferences file, and adds checks for a numeric amount and for a live
 * network. SaveSettings only writes to storage, and the profile fields change only when
 * loadSavedSettings reads the seven keys back.
 */
package org.alrevio.busoperator;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The server address, the saved driver profile and small helpers that the screens share.
 */
public class Global {
    // The driver server; the stand-in from stubs/ listens here.
    public static String BASE_URL = "http://localhost:8080/";
    private static final String PREFS_NAME = "busoperator";

    public static String TAXI_REGNO = "";
    public static String TAXI_NAME = "";
    public static String TAXI_DRIVERNAME = "";
    public static String TAXI_STAND = "";
    public static String TAXI_STANDNAME = "";
    public static String TAXI_TYPE = "";
    public static String TAXI_UPI = "";

    public static void SaveSettings(Context ctx, String key, String value) {
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    public static void loadSavedSettings(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // A key that was never saved comes back as the empty string, so a missing profile leaves
        // each field empty rather than null.
        TAXI_REGNO = prefs.getString("taxi_regno", "");
        TAXI_NAME = prefs.getString("taxi_name", "");
        TAXI_DRIVERNAME = prefs.getString("taxi_drivername", "");
        TAXI_STAND = prefs.getString("taxi_stand", "");
        TAXI_STANDNAME = prefs.getString("taxi_standname", "");
        TAXI_TYPE = prefs.getString("taxi_type", "");
        TAXI_UPI = prefs.getString("taxi_upi", "");
    }

    /** True for an amount such as 50 or 12.5, which toFloat() can read. */
    public static boolean isNumber(String text) {
        // matches() needs the whole text to fit, so "50", "12.5" and ".5" pass, while "", "5." and
        // "1.2.3" fail because a digit must end the text and only one dot is allowed.
        return text.matches("\\d*\\.?\\d+");
    }

    public static boolean isConnected(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo gives null when there is no network, which counts as not connected.
        return info != null && info.isConnected();
    }
}
