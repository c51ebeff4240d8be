/*
 * Wraps one private SharedPreferences file, sp_config, with typed put/get helpers plus remove,
 * contains and clear. Writes use apply(), so the value is visible at once to later reads in this
 * process while the disk write happens asynchronously. Getters without a default return "" for
 * strings, -1 for int, long and float, and false for booleans, so a stored -1 can't be told from a
 * missing key except through contains.
 */
package com.priralio.code.util;

import android.content.Context;

public class SPUtils {

    private static final String SP_NAME = "sp_config";

    /**
     * Through the application context or through context itself, the name sp_config resolves to
     * the same per-app file, so the three-argument getString sees values written here.
     */
    public static void putString(Context context, String key, String value) {
        context.getApplicationContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public static String getString(Context context, String key) {
        return getString(context, key, "");
    }

    public static String getString(Context context, String key, String deaFaultValue) {
        return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).getString(key, deaFaultValue);
    }

    public static void putInt(Context context, String key, int value) {
        context.getApplicationContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).edit().putInt(key, value).apply();
    }

    public static int getInt(Context context, String key) {
        return getInt(context, key, -1);
    }

    /**
     * Reading a key stored under another type throws ClassCastException from SharedPreferences,
     * for example getInt on a key written with putLong.
     */
    public static int getInt(Context context, String key, int deaFaultValue) {
        return context.getApplicationContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).getInt(key, deaFaultValue);
    }

    public static void putLong(Context context, String key, long value) {
        context.getApplicationContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).edit().putLong(key, value).apply();
    }

    public static long getLong(Context context, String key) {
        return getLong(context, key, -1);
    }

    public static long getLong(Context context, String key, long deaFaultValue) {
        return context.getApplicationContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).getLong(key, deaFaultValue);
    }

    public static void putFloat(Context context, String key, float value) {
        context.getApplicationContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).edit().putFloat(key, value).apply();
    }

    public static float getFloat(Context context, String key) {
        return getFloat(context, key, -1f);
    }

    public static float getFloat(Context context, String key, float deaFaultValue) {
        return context.getApplicationContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).getFloat(key, deaFaultValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        context.getApplicationContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).edit().putBoolean(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key) {
        return getBoolean(context, key, false);
    }

    public static boolean getBoolean(Context context, String key, boolean deaFaultValue) {
        return context.getApplicationContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).getBoolean(key, deaFaultValue);
    }

    public static void remove(Context context, String key) {
        context.getApplicationContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).edit().remove(key).apply();
    }

    public static boolean contains(Context context, String key) {
        return context.getApplicationContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).contains(key);
    }

    /**
     * Removes every key in sp_config, including those written by other callers of this class.
     */
    public static void clear(Context context) {
        context.getApplicationContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).edit().clear().apply();
    }
}
