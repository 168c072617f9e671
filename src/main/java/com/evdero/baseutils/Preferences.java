/*
 * Stores and reads typed values in the calling activity's private preference file, keyed by the
 * JS-supplied "key". Setters and remove write with apply and send no reply to the JSCall. Getters
 * reply with a map holding "result" and "keyFound"; result is the type's default when the key is
 * absent. getLong converts a stored int to a long on first read, and getString returns any stored
 * type as text.
 */
package com.evdero.baseutils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Preferences {
    public static void setBool(JSCall call, Activity activity) {
        String key = call.getString("key", "");
        boolean value = call.getBool("value", false);
        // apply changes the in-memory preferences at once and writes to disk in the background, so
        // a getter called next sees the new value.
        activity.getPreferences(Context.MODE_PRIVATE).edit().putBoolean(key, value).apply();
    }

    public static void setLong(JSCall call, Activity activity) {
        String key = call.getString("key", "");
        long value = call.getLong("value", 0);
        activity.getPreferences(Context.MODE_PRIVATE).edit().putLong(key, value).apply();
    }

    public static void setFloat(JSCall call, Activity activity) {
        String key = call.getString("key", "");
        float value = call.getFloat("value", 0);
        activity.getPreferences(Context.MODE_PRIVATE).edit().putFloat(key, value).apply();
    }

    public static void setString(JSCall call, Activity activity) {
        String key = call.getString("key", "");
        String value = call.getString("value", "");
        activity.getPreferences(Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public static void getBool(JSCall call, Activity activity) {
        HashMap<String, Object> params = new HashMap<>();
        SharedPreferences preferences = activity.getPreferences(Context.MODE_PRIVATE);
        String key = call.getString("key", "");

        // get value
        boolean value = preferences.getBoolean(key, false);
        params.put("result", value);
        // keyFound lets the caller tell a stored false from a missing key, since both give result
        // false.
        params.put("keyFound", preferences.contains(key));

        // done
        call.done(params);
    }

    public static void getLong(JSCall call, Activity activity) {
        HashMap<String, Object> params = new HashMap<>();
        SharedPreferences preferences = activity.getPreferences(Context.MODE_PRIVATE);
        String key = call.getString("key", "");
        // Checked before the read, so it reports the state from before any int-to-long migration
        // below.
        params.put("keyFound", preferences.contains(key));

        // get previous values
        try {
            // getLong throws ClassCastException when the key holds an int.
            params.put("result", preferences.getLong(key, 0));
        } catch (ClassCastException e) {
            // stored as int: migrate it to long
            int temp = preferences.getInt(key, 0);
            preferences.edit().putLong(key, temp).apply();
            params.put("result", temp);
        }
        call.done(params);
    }

    public static void getFloat(JSCall call, Activity activity) {
        HashMap<String, Object> params = new HashMap<>();
        SharedPreferences preferences = activity.getPreferences(Context.MODE_PRIVATE);
        String key = call.getString("key", "");

        // get value
        float value = preferences.getFloat(key, 0);
        params.put("result", value);
        // As with getBool, keyFound separates a stored 0.0 from a missing key.
        params.put("keyFound", preferences.contains(key));

        // done
        call.done(params);
    }

    public static void getString(JSCall call, Activity activity) {
        HashMap<String, Object> params = new HashMap<>();
        SharedPreferences preferences = activity.getPreferences(Context.MODE_PRIVATE);
        String key = call.getString("key", "");

        // get value
        String value = getStringSafe(key, preferences);
        params.put("result", value);
        params.put("keyFound", preferences.contains(key));

        // done
        call.done(params);
    }

    public static void remove(JSCall call, Activity activity) {
        String key = call.getString("key", "");
        activity.getPreferences(Context.MODE_PRIVATE).edit().remove(key).apply();
    }

    /**
     * Scans getAll for the key instead of calling getString, so a non-string value is returned
     * through toString (a stored boolean true gives "true") instead of throwing; a missing key or
     * any exception gives "".
     */
    private static String getStringSafe(String key, SharedPreferences preferences) {
        try {
            Map<String, ?> all = preferences.getAll();
            for (Map.Entry<String, ?> entry: all.entrySet()) {
                String entryKey = entry.getKey();
                if (entryKey.equals(key)) {
                    Object entryValue = entry.getValue();
                    if (entryValue instanceof String) {
                        return (String)entryValue;
                    } else {
                        Log.w("Preferences", "Asking for String, but stored was: " + entryValue.getClass());
                        return entryValue.toString();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}
