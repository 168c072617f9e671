/*
 * Drives the facebook.* and facebookevents.log jobs through PageHarness. Each test starts the app,
 * posts a page message with call(), and checks the JSON the app passes to Host.callResult, read
 * through reply() or replies(). Some tests also check log lines, the installed packages or the
 * SDK's current AccessToken. Some answers come only after idle() runs the main looper. Tests that
 * check several answers count on replies() keeping every payload in order, because reply() sees
 * only the last script the WebView ran.
 */
package com.evdero.stackthree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;

import com.facebook.AccessToken;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.TimeZone;

/** The facebook.* jobs on the stand-in SDK, from the page's messages. */
public class FacebookTest extends PageHarness {

    /**
     * Asks for public_profile and returns the reply, which carries token and userid. No other call
     * may run between the post and the read, because reply() sees only the last script.
     */
    private JSONObject login() throws Exception {
        call("facebook.login", "permission0", "public_profile");
        return reply();
    }

    @Test
    public void loginTokenAndLogout() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // Login runs under a zone other than UTC. A local time written without its true offset
        // would then parse to a different instant than the token's expiry.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        JSONObject login;
        try {
            start();
            login = login();
        } finally {
            // The default zone is process-wide, so it is put back even when start or login throws.
            // Later tests then run under their own zone.
            TimeZone.setDefault(zone);
        }
        String token = login.getString("token");
        assertFalse(token.isEmpty());
        assertFalse(login.getString("userid").isEmpty());
        // The X letter requires a trailing ISO 8601 zone offset. Parsing gives an absolute Date,
        // which is compared with the SDK token's expiry.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSX");
        assertEquals(AccessToken.getCurrentAccessToken().getExpires(), format.parse(login.getString("expiration")));

        // While logged in, getauthtoken and tokenavailable both answer with the token that login
        // returned.
        call("facebook.getauthtoken");
        assertEquals(token, reply().getString("token"));
        call("facebook.tokenavailable");
        assertEquals(token, reply().getString("token"));

        // Logout's own reply is not checked. After it, getauthtoken still sends both keys, holding
        // empty strings, and tokenavailable answers result false.
        call("facebook.logout");
        call("facebook.getauthtoken");
        JSONObject empty = reply();
        assertEquals("", empty.getString("token"));
        assertEquals("", empty.getString("userid"));
        call("facebook.tokenavailable");
        assertFalse(reply().getBoolean("result"));
    }

    @Test
    public void shareLinkThroughShareOrMessageDialog() throws Exception {
        start();
        // A plain share through the share dialog answers success.
        call("facebook.sharelink", "url", "https://example.com/s");
        assertEquals("success", reply().getString("result"));

        // With inmessenger set, exactly one more reply is added, two in all. The "message" log
        // line shows the messenger path took the URL.
        call("facebook.sharelink", "url", "https://example.com/m", "inmessenger", true);
        assertEquals(2, replies().size());
        assertEquals("success", reply().getString("result"));
        assertTrue(ShadowLog.getLogsForTag("FacebookShareStandIn").stream()
                .anyMatch(l -> l.msg.equals("message https://example.com/m")));
    }

    @Test
    public void facebookAppAvailableWhenItsPackageIsInstalled() throws Exception {
        start();
        call("facebook.facebookAppAvailable");
        // No package is installed under the Facebook app's name yet, so the answer is false.
        assertFalse(reply().getBoolean("result"));

        PackageInfo katana = new PackageInfo();
        katana.packageName = "com.facebook.katana";
        // Installing a package named com.facebook.katana in the shadow package manager flips the
        // answer, so the check goes by that package name.
        shadowOf(activity.getPackageManager()).installPackage(katana);
        call("facebook.facebookAppAvailable");
        assertTrue(reply().getBoolean("result"));
    }

    @Test
    public void accountUserIdForAppId() throws Exception {
        start();
        String userId = login().getString("userid");
        // The Graph lookup answers only after idle() runs the main looper. While logged in, it
        // returns the same user id as the login.
        call("facebook.getFbAccountUserIdForAppId", "appId", "1234");
        idle();
        JSONObject found = reply();
        assertTrue(found.getBoolean("result"));
        assertEquals(userId, found.getString("userId"));

        // Logged out, the same lookup answers result false with this fixed error text.
        call("facebook.logout");
        call("facebook.getFbAccountUserIdForAppId", "appId", "1234");
        idle();
        JSONObject error = reply();
        assertFalse(error.getBoolean("result"));
        assertEquals("invalid response from Facebook Graph API", error.getString("error"));

        // An empty appId is refused at once, with no idle. Both reply() calls read the same last
        // script, which has no error key.
        call("facebook.getFbAccountUserIdForAppId", "appId", "");
        assertFalse(reply().getBoolean("result"));
        assertFalse(reply().has("error"));
    }

    @Test
    public void interstitialLoadsShowsAndReleases() throws Exception {
        start();
        // Init with a placement id answers adloaded straight away.
        call("facebook.interstitialinit", "id", "fbi", "placementid", "P1");
        assertEquals("adloaded", reply().getString("event"));
        // A second init under the same id adds no reply, so replies() still counts one.
        call("facebook.interstitialinit", "id", "fbi", "placementid", "P1");
        assertEquals(1, replies().size());

        // Show answers twice, in order, after the adloaded at index 0: loggingImpression at 1,
        // then adclosed at 2.
        call("facebook.interstitialshow", "id", "fbi");
        List<JSONObject> replies = replies();
        assertEquals("loggingImpression", replies.get(1).getString("event"));
        assertEquals("adclosed", replies.get(2).getString("event"));

        // After release, showing that id and releasing an unknown id each add nothing, so the
        // count stays at three.
        call("facebook.interstitialrelease", "id", "fbi");
        call("facebook.interstitialshow", "id", "fbi");
        call("facebook.interstitialrelease", "id", "unknown");
        assertEquals(3, replies().size());

        // An empty placement id answers an error event with a non-empty message.
        call("facebook.interstitialinit", "id", "fbi", "placementid", "");
        JSONObject error = reply();
        assertEquals("error", error.getString("event"));
        assertFalse(error.getString("message").isEmpty());
    }

    @Test
    public void appEventIsLoggedUnderMappedNames() throws Exception {
        start();
        // LEVEL and SUCCESS map to SDK parameter names, with yes written as 1. score has no
        // mapping and is dropped, as the asserts below show.
        JSONObject params = new JSONObject().put("LEVEL", "5").put("SUCCESS", "yes").put("score", 10);
        // ACHIEVED_LEVEL is logged as fb_mobile_level_achieved.
        call("facebookevents.log", "event", "ACHIEVED_LEVEL", "params", params);
        assertEquals("true", reply().getString("result"));
        // A name with no mapping passes through unchanged, and empty params add nothing to the log
        // line.
        call("facebookevents.log", "event", "custom_event", "params", new JSONObject());
        // params may be left out entirely.
        call("facebookevents.log", "event", "COMPLETED_TUTORIAL");
        assertEquals("true", reply().getString("result"));

        // The last three lines under the tag belong to the three calls above, in order, so they
        // are read from the end of the list.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("AppEventsStandIn");
        String achieved = logs.get(logs.size() - 3).msg;
        assertTrue(achieved, achieved.startsWith("logEvent fb_mobile_level_achieved"));
        assertTrue(achieved, achieved.contains(" fb_level=5") && achieved.contains(" fb_success=1"));
        assertFalse(achieved, achieved.contains("score"));
        assertEquals("logEvent custom_event", logs.get(logs.size() - 2).msg);
        assertEquals("logEvent fb_mobile_tutorial_completion", logs.get(logs.size() - 1).msg);
    }

    /** A MainActivity started from a launch intent, with an onPayload listener before onStart. */
    private void startListeningForPayload(String payload) throws Exception {
        // The payload goes into BootstrapActivity's launch intent, and the intent it starts is
        // used, so MainActivity receives the payload by that path.
        BootstrapActivity bootstrap = Robolectric.buildActivity(BootstrapActivity.class,
                new Intent(Intent.ACTION_MAIN).putExtra("payload", payload)).setup().get();
        // MainActivity is only created here, so the listener registered next is in place before
        // onStart runs.
        controller = Robolectric.buildActivity(MainActivity.class, shadowOf(bootstrap).getNextStartedActivity()).create();
        activity = controller.get();
        call("android.listenforevent", "event", "onPayload");
        // The rest of the lifecycle runs once the listener exists.
        controller.start().postCreate(null).resume().visible();
    }

    @Test
    public void payloadReachesThePageAfterTheFirstResize() throws Exception {
        // resizeHappened is static and survives across tests. Clearing it makes this activity the
        // first to resize.
        MainActivity.resizeHappened = false;
        startListeningForPayload("{\"tournament\":\"t1\",\"score\":3}");
        // No payload reply has run before any looper time passes. The event waits for the first
        // resize, which the 100 ms poll inside idle() sees.
        assertNull(reply());
        idle();
        JSONObject event = reply();
        // The payload's fields appear beside _event in the event object.
        assertEquals("onPayload", event.getString("_event"));
        assertEquals("t1", event.getString("tournament"));
        assertEquals(3, event.getInt("score"));
    }

    @Test
    public void payloadFiresOnStartOnceResizedAndEmptyWhenNotJson() throws Exception {
        // start() idles, so a resize has already happened. The second activity then fires the
        // payload on start, with no idle() needed, and a non-JSON payload adds no fields.
        start();
        startListeningForPayload("not json");
        JSONObject event = reply();
        assertEquals("onPayload", event.getString("_event"));
        assertEquals("_callback and _event alone", 2, event.length());
    }
}
