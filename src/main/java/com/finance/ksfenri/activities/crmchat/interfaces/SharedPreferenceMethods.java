/*
 * Static helpers that read and write single values in the app's default SharedPreferences, with a
 * getter and setter for each type plus removal helpers. Each call looks up the default preferences
 * for the given Context and writes through an editor with apply(), which updates the in-memory
 * values at once and saves to disk in the background. Getters return a fixed fallback when a key
 * is absent: an empty string, 0, false, or null for string sets.
 */
package com.finance.ksfenri.activities.crmchat.interfaces;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Set;

public class SharedPreferenceMethods {

    static SharedPreferences preferences;

    public static void setDefaults(String key, String value, Context context){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * The value is a boxed Boolean, so passing null throws a NullPointerException when it is
     * unboxed for putBoolean.
     */
    public static void setBoolean(String key, Boolean value, Context context){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public static void setInteger(String key, int value, Context context){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, value);
        editor.apply();
    }
    /**
     * A missing key comes back as an empty string, so callers cannot tell an absent key from a
     * stored empty string.
     */
    public static String getDefaults(String key, Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String data = preferences.getString(key, null);
        if (data == null){
            data = "";
        }
        return data;
    }

    /**
     * Returns 0 for a missing key, and reading a key stored under another type throws a
     * ClassCastException.
     */
    public static Integer getInteger(String key, Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getInt(key, 0);
    }

    public static Boolean getBoolean(String key, Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean(key, false);
    }

    /**
     * Removes the key whatever type it holds, because editor.remove does not depend on the stored
     * type.
     */
    public static void removeDefaults(String key, Context context) {
        if (getDefaults(key, context) != null) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = preferences.edit();
            editor.remove(key);
            editor.apply();
        }
    }

    /**
     * Removes the key only when its value reads as non-zero, so a key holding 0 stays; for
     * example, a stored 5 is removed but a stored 0 remains.
     */
    public static void removeInteger(String key, Context context) {
        if (getInteger(key, context) != 0) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = preferences.edit();
            editor.remove(key);
            editor.apply();
        }
    }

    /**
     * Changing the same Set object after this call is not a reliable way to update the stored
     * values; call setHashSet again with a new set.
     */
    public static void setHashSet(String key, Set<String> values, Context context){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putStringSet(key,values);
        editor.apply();
    }

    /**
     * Returns null, not an empty set, when the key is missing, so callers must check for null
     * before iterating.
     */
    public static Set<String> getHashSet(String key, Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getStringSet(key, null);
    }

}
