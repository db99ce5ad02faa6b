/*
 * Stores settings in two separate private SharedPreferences files, one for strings and one for
 * booleans, so a key is read back only through the getter matching its setter.
 */
package com.synenex.imonexem3;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingsStore {

    public static String getCharValue(String key, Context context) {
        SharedPreferences prefs = context.getSharedPreferences("dbCharValues", Context.MODE_PRIVATE);
        // A missing key yields an empty string, so RequestSigner's Long.parseLong on key "3"
        // throws NumberFormatException until that key is stored.
        return prefs.getString(key, "");
    }

    public static void putBooleanValue(String key, Boolean value, Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences("dbBooleanValues",Context.MODE_PRIVATE).edit();
        editor.putBoolean(key, value);
        // Writes to disk synchronously, blocking the calling thread.
        editor.commit();
    }

    public static void putCharValue(String key, String value, Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences("dbCharValues",Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        editor.commit();
    }

    public static Boolean getBooleanValue(String key, Context context) {
        SharedPreferences prefs = context.getSharedPreferences("dbBooleanValues", Context.MODE_PRIVATE);
        return prefs.getBoolean(key, false);
    }
}
