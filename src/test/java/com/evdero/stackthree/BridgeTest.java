/*
 * Checks the message bridge: a "json1:" message whose JSON has a string _method and a string
 * _callback is run and answered through the page; a message without a string callback runs
 * silently; any other malformed message is dropped.
 */
package com.evdero.stackthree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;

/** Job 1: json1 messages are parsed, dispatched and answered through Host.callResult. */
public class BridgeTest extends PageHarness {

    @Test
    public void callWithCallbackIsAnsweredWithEscapedResult() throws Exception {
        start();
        // A value with a quote and a backslash must survive escaping into the reply script
        // unchanged.
        String value = "it's a \\ path";
        call("preferences.setstring", "key", "k", "value", value);
        call("preferences.getstring", "key", "k");

        JSONObject reply = reply();
        assertEquals("cb", reply.getString("_callback"));
        assertEquals(value, reply.getString("result"));
        assertEquals(true, reply.getBoolean("keyFound"));
    }

    @Test
    public void malformedMessagesAreDroppedWithoutReply() throws Exception {
        start();
        String before = lastScript();
        // Covers no separator, the wrong prefix, a body that is not JSON and a non-string method;
        // none of them sends a new script to the page.
        post("no colon here");
        post("json2:{\"_method\":\"android.getcountry\",\"_callback\":\"cb\"}");
        post("json1:not json");
        post("json1:{\"_method\":5,\"_callback\":\"cb\"}");
        assertEquals(before, lastScript());
    }

    @Test
    public void callWithoutCallbackRunsWithoutReply() throws Exception {
        start();
        post("json1:{\"_method\":\"preferences.setstring\",\"key\":\"quiet\",\"value\":\"v\"}");
        assertNull(reply());
        // A numeric callback counts as no callback, so the call runs but is not answered.
        post("json1:{\"_method\":\"android.getcountry\",\"_callback\":7}");
        assertNull(reply());

        call("preferences.getstring", "key", "quiet");
        assertEquals("v", reply().getString("result"));
    }

    @Test
    public void firstInstallAnswersTrueOnceThenFalse() throws Exception {
        start();
        call("android.firstInstall");
        assertEquals(true, reply().getBoolean("result"));
        // The first call answers true, and every later call answers false.
        call("android.firstInstall");
        assertFalse(reply().getBoolean("result"));
    }
}
