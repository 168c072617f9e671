/*
 * Round-trips values through the preferences.* messages and checks what ends up in the activity's
 * SharedPreferences. Every getter answers result, and the tests also check keyFound, which is
 * false for a missing or removed key. Missing keys give the type's default value. getint handles
 * long values and still reads a value stored as an int, leaving it stored as a long. getstring
 * answers other stored types as their text.
 */
package com.evdero.stackthree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import org.json.JSONObject;
import org.junit.Test;

/** Job 12: preferences.* through the page's messages. */
public class PreferencesTest extends PageHarness {

    /**
     * Posts a getter for one key and returns its reply.
     */
    private JSONObject get(String method, String key) throws Exception {
        call(method, "key", key);
        return reply();
    }

    @Test
    public void valuesOfEachTypeRoundTrip() throws Exception {
        start();
        // 5000000000 is beyond int range, so setint must keep the full long.
        call("preferences.setint", "key", "i", "value", 5000000000L);
        call("preferences.setstring", "key", "s", "value", "text");
        // 2.5 is exact as a float, so the round trip is compared with zero tolerance.
        call("preferences.setfloat", "key", "f", "value", 2.5);
        call("preferences.setbool", "key", "b", "value", true);

        assertEquals(5000000000L, get("preferences.getint", "i").getLong("result"));
        assertEquals("text", get("preferences.getstring", "s").getString("result"));
        assertEquals(2.5, get("preferences.getfloat", "f").getDouble("result"), 0);
        JSONObject bool = get("preferences.getbool", "b");
        assertTrue(bool.getBoolean("result"));
        assertTrue(bool.getBoolean("keyFound"));

        // After removal the key reports keyFound false.
        call("preferences.remove", "key", "s");
        assertFalse(get("preferences.getstring", "s").getBoolean("keyFound"));
    }

    @Test
    public void missingKeysAnswerTheTypeDefault() throws Exception {
        start();
        JSONObject i = get("preferences.getint", "none");
        // Missing keys answer 0, the empty string, 0.0 and false, and keyFound is false where it
        // is checked.
        assertEquals(0, i.getLong("result"));
        assertFalse(i.getBoolean("keyFound"));
        assertEquals("", get("preferences.getstring", "none").getString("result"));
        assertEquals(0, get("preferences.getfloat", "none").getDouble("result"), 0);
        JSONObject b = get("preferences.getbool", "none");
        assertFalse(b.getBoolean("result"));
        assertFalse(b.getBoolean("keyFound"));
    }

    @Test
    public void intStoredValueIsReadAndKeptAsLong() throws Exception {
        start();
        // The same preferences the messages read, as the read below shows.
        SharedPreferences preferences = activity.getPreferences(MainActivity.MODE_PRIVATE);
        // Stored as an int rather than a long.
        preferences.edit().putInt("legacy", 7).commit();

        JSONObject reply = get("preferences.getint", "legacy");
        assertEquals(7, reply.getInt("result"));
        assertTrue(reply.getBoolean("keyFound"));
        // SharedPreferences.getLong throws on an int entry, so this read proves the key is now
        // stored as a long.
        assertEquals(7L, preferences.getLong("legacy", 0));
    }

    @Test
    public void getStringOfAnotherTypeAnswersItsText() throws Exception {
        start();
        call("preferences.setbool", "key", "flag", "value", true);
        // A boolean read through getstring answers its text, "true".
        assertEquals("true", get("preferences.getstring", "flag").getString("result"));
    }
}
