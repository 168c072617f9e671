/*
 * Carries one call from JavaScript: the method name, its arguments as a map, and an optional
 * handler that receives the reply map. The typed getters return the default when a key is missing
 * or holds another type.
 */
package com.evdero.baseutils;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class JSCall {
    
    public final String method;
    private final HashMap<String, Object> args;
    private final Callback callbackHandler;

    public JSCall(String method, HashMap<String, Object> args, Callback callbackHandler) {
        this.method = method;
        this.args = args;
        this.callbackHandler = callbackHandler;
    }

    public String getString(String key, String defaultValue) {
        Object obj = args.get(key);
        if(obj != null && obj instanceof String) return (String)obj;
        return defaultValue;
    }

    public boolean getBool(String key, boolean defaultValue) {
        Object obj = args.get(key);
        if(obj != null && obj instanceof Boolean) return (Boolean)obj;
        return defaultValue;
    }

    public float getFloat(String key, float defaultValue) {
        Object obj = args.get(key);
        if(obj != null && obj instanceof  Float) return ((Float)obj).floatValue();
        // Numbers may arrive as Float, Integer or Double; for example, Integer 3 gives 3.0f and
        // Double 2.5 gives 2.5f.
        if(obj != null && obj instanceof  Integer) return ((Integer)obj).intValue();
        if(obj != null && obj instanceof  Double) return (float)((Double)obj).doubleValue();
        return defaultValue;
    }

    public int getInt(String key, int defaultValue) {
        Object obj = args.get(key);
        // Only an Integer is accepted, so a value sent as Double 3.0 yields the default.
        if(obj != null && obj instanceof Integer) return (Integer)obj;
        return defaultValue;
    }

    public long getLong(String key, long defaultValue) {
        Object obj = args.get(key);
        // JSON numbers arrive as Integer or Long, depending on their size.
        if(obj instanceof Integer || obj instanceof Long) return ((Number)obj).longValue();
        return defaultValue;
    }

    /**
     * A nested object of the page's JSON, or null when the key is missing or holds another type.
     */
    public JSONObject getJSONObject(String key) {
        Object obj = args.get(key);
        if(obj instanceof JSONObject) return (JSONObject)obj;
        return null;
    }

    /**
     * Copies the top-level entries of a JSON object into a map; nested values stay JSON.
     */
    public static HashMap<String, Object> toMap(JSONObject json) throws JSONException {
        HashMap<String, Object> map = new HashMap<>();
        for(Iterator<String> it = json.keys(); it.hasNext();) {
            String key = it.next();
            map.put(key, json.get(key));
        }
        return map;
    }

    public void done(HashMap<String, Object> values) {
        // With no handler, replies are dropped silently.
        if(callbackHandler != null) callbackHandler.Callback(values);
    }

    /**
     * Arguments alternate key and value, so done("result", "connected") replies with
     * {result=connected}. Keys must be Strings and the count must be even, or the cast or
     * values[i+1] throws.
     */
    public void done(Object ...values) {
        if(callbackHandler != null) {
            HashMap<String, Object> map = new HashMap<String,Object>();
            
            for(int i = 0; i < values.length; i+=2) {
                map.put((String)values[i], values[i+1]);
            }

            callbackHandler.Callback(map);
        }
    }

    public String toString() {
        return args.toString();
    }

    public static interface Callback {
        public void Callback(HashMap<String,Object> result);
    }


}
