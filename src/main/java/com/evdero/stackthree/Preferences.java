/*
 * Stores and reads single typed values for JavaScript in the activity's private SharedPreferences.
 * Setters write the key and value from the JSCall and commit without replying. Getters reply with
 * a map that holds the value under "result" and whether the key exists under "keyFound". A missing
 * key or value argument falls back to the empty string, false, 0 or 0.0f, so a call without a key
 * reads or writes under the key "".
 */
package com.evdero.stackthree;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import com.evdero.baseutils.JSCall;


public class Preferences {
    
    private static final String name = "preferences";

    public static void setBool(JSCall jsCall, Activity activity) {
        // getPreferences belongs to this activity, so values are shared only with calls made
        // through the same activity class.
        SharedPreferences preferences = activity.getPreferences(Context.MODE_PRIVATE);

        String key = jsCall.getString("key", "");
        boolean value = jsCall.getBool("value", false);

        SharedPreferences.Editor prefEditor = preferences.edit();
        prefEditor.putBoolean(key, value);
        // commit writes synchronously before returning, so a get made right after sees the new
        // value.
        prefEditor.commit();
    }

    public static void setInt(JSCall jsCall, Activity activity) {
        SharedPreferences preferences = activity.getPreferences(Context.MODE_PRIVATE);

        String key = jsCall.getString("key", "");
        int value = jsCall.getInt("value", 0);

        SharedPreferences.Editor prefEditor = preferences.edit();
        prefEditor.putInt(key, value);
        prefEditor.commit();
    }

    public static void setFloat(JSCall jsCall, Activity activity) {
        SharedPreferences preferences = activity.getPreferences(Context.MODE_PRIVATE);

        String key = jsCall.getString("key", "");
        float value = jsCall.getFloat("value", 0.0f);

        SharedPreferences.Editor prefEditor = preferences.edit();
        prefEditor.putFloat(key, value);
        prefEditor.commit();
    }

    public static void setString(JSCall jsCall, Activity activity) {
        SharedPreferences preferences = activity.getPreferences(Context.MODE_PRIVATE);

        String key = jsCall.getString("key", "");
        String value = jsCall.getString("value", "");

        SharedPreferences.Editor prefEditor = preferences.edit();
        prefEditor.putString(key, value);
        prefEditor.commit();
    }

    public static void getBool(JSCall jsCall, Activity activity) {
        HashMap<String,Object> map = new HashMap<String,Object>();

        SharedPreferences preferences = activity.getPreferences(Context.MODE_PRIVATE);
        String key = jsCall.getString("key", "");


        // A missing key yields false with keyFound false, so keyFound tells a stored false apart
        // from no value.
        boolean value = preferences.getBoolean(key, false);

        map.put("result", value);
        map.put("keyFound", preferences.contains(key));


        jsCall.done(map);
    }

    public static void getInt(JSCall jsCall, Activity activity) {
        HashMap<String,Object> map = new HashMap<String,Object>();

        SharedPreferences preferences = activity.getPreferences(Context.MODE_PRIVATE);
        String key = jsCall.getString("key", "");


        // The same holds for ints: a stored 0 and a missing key both give 0, and only keyFound
        // separates them.
        int value = preferences.getInt(key, 0);

        map.put("result", value);
        map.put("keyFound", preferences.contains(key));

        jsCall.done(map);
    }

    public static void getFloat(JSCall jsCall, Activity activity) {
        HashMap<String,Object> map = new HashMap<String,Object>();

        SharedPreferences preferences = activity.getPreferences(Context.MODE_PRIVATE);
        String key = jsCall.getString("key", "");

        float value = preferences.getFloat(key, 0.0f);

        map.put("result", value);
        map.put("keyFound", preferences.contains(key));


        jsCall.done(map);
    }

    public static void getString(JSCall jsCall, Activity activity) {
        HashMap<String,Object> map = new HashMap<String,Object>();

        SharedPreferences preferences = activity.getPreferences(Context.MODE_PRIVATE);
        String key = jsCall.getString("key", "");


        // tolerates values stored under the key with a non-String type
        map.put("result", getStringSafe(key, preferences));
        map.put("keyFound", preferences.contains(key));

        jsCall.done(map);
    }

    public static void remove(JSCall jsCall, Activity activity) {
        SharedPreferences preferences = activity.getPreferences(Context.MODE_PRIVATE);

        String key = jsCall.getString("key", "");

        SharedPreferences.Editor prefEditor = preferences.edit();
        // Sends no reply, like the setters.
        prefEditor.remove(key);
        prefEditor.commit();
    }


    /**
     * Scans all entries instead of calling getString, so a value of another type comes back as its
     * toString; for example, a stored int 5 gives "5". A missing key, or any exception while
     * reading, yields the empty string.
     */
    private static String getStringSafe(String key, SharedPreferences preferences) {
            
            try { 
                Map<String, ?> allEntries = preferences.getAll();
                for (Map.Entry<String, ?> entry : allEntries.entrySet()) {

                if(entry.getKey().equals(key)) {
                   Object val = entry.getValue();

                    if(val instanceof  String) {
                        return (String) val;
                     } else {
                        // Logged as a warning so a type mismatch between writer and reader is
                        // visible without failing the read.
                        Log.w("Preferences", "Asking for String, but stored was: " + val.getClass());
                        return val.toString();
                    }
                }
                } 
            } catch(Exception e) {
                e.printStackTrace();
            } 
            
        return "";
    }
}
