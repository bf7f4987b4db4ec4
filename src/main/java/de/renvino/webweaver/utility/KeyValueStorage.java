/*
 * Stores int, boolean and string settings under keys the caller chooses, all in one private
 * preferences file named "KeyValueStorage". Each getter and setter opens that file again through
 * getPreferences, so the class holds no state of its own and any caller sees the same values.
 */
package de.renvino.webweaver.utility;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Single settings kept in one preferences file, read and written by key.
 */
public class KeyValueStorage {

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("KeyValueStorage", Context.MODE_PRIVATE);
    }

    public static int getIntSetting(Context context, String key, int defaultValue) {
        return getPreferences(context).getInt(key, defaultValue);
    }

    public static void storeIntSetting(Context context, String key, int value) {
        // apply changes the in-memory values at once and writes them to disk in the background, so
        // a getter called right after this already sees the new value.
        getPreferences(context).edit().putInt(key, value).apply();
    }

    public static boolean getBooleanSetting(Context context, String key, boolean defaultValue) {
        return getPreferences(context).getBoolean(key, defaultValue);
    }

    public static void storeBooleanSetting(Context context, String key, boolean value) {
        getPreferences(context).edit().putBoolean(key, value).apply();
    }

    /**
     * Returns "" when nothing is stored.
     */
    public static String getStringSetting(Context context, String key) {
        return getPreferences(context).getString(key, "");
    }

    public static void storeStringSetting(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).apply();
    }
}
