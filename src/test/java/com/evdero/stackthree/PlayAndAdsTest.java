/*
 * Exercises Play Games sign-in, scores and leaderboards, the in-app rating flow, and AdMob
 * interstitial and rewarded ads through page messages. Each test checks the replies and the log
 * lines each service writes. GooglePlay and GoogleVideoRewardAds hold static fields that outlive a
 * test, so both are cleared before every test. Play Games work runs only after initialize has
 * connected, and connecting needs idle() to finish.
 */
package com.evdero.stackthree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.evdero.admob.GoogleVideoRewardAds;
import com.evdero.baseutils.GooglePlay;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** Play Games, in-app rating and AdMob jobs on the stand-ins, from the page's messages. */
public class PlayAndAdsTest extends PageHarness {

    @Before
    public void forgetProcessWideState() {
        // The client and the rewarded video sit in static fields. Without this reset, a connection
        // or loaded ad left by an earlier test would change what the next test sees.
        ReflectionHelpers.setStaticField(GooglePlay.class, "client", null);
        ReflectionHelpers.setStaticField(GoogleVideoRewardAds.class, "rewardVideo", null);
    }

    private static List<ShadowLog.LogItem> logs(String tag) {
        return ShadowLog.getLogsForTag(tag);
    }

    @Test
    public void playInitializeConnectsOnce() throws Exception {
        start();
        // Initialize answers twice: connecting at once, then connected after idle() lets the
        // connection finish.
        call("googleplay.initialize");
        assertEquals("connecting", reply().getString("result"));
        idle();
        assertEquals("connected", reply().getString("result"));
        // Once connected, a second initialize answers alreadyinitialized.
        call("googleplay.initialize");
        assertEquals("alreadyinitialized", reply().getString("result"));
    }

    @Test
    public void scoresAndLeaderboardsOnlyOnceInitialized() throws Exception {
        start();
        // Clears the activities started during launch, so the null check below sees only what the
        // leaderboard call starts.
        shadowOf(activity).clearNextStartedActivities();
        // Before initialize, both calls are dropped, leaving no log line and no started activity.
        // 5000000000 is beyond int range, so the score must travel as a long.
        call("googleplaygames.submitscore", "leaderboardid", "lb1", "score", 5000000000L);
        call("googleplaygames.showleaderboard", "leaderboardid", "lb1");
        assertTrue(logs("GamesStandIn").isEmpty());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        call("googleplay.initialize");
        idle();
        call("googleplaygames.submitscore", "leaderboardid", "lb1", "score", 5000000000L);
        // Once connected, the full long value reaches the submit call.
        assertEquals("submitScore leaderboard=lb1 score=5000000000", logs("GamesStandIn").get(0).msg);
        call("googleplaygames.showleaderboard", "leaderboardid", "lb1");
        // The leaderboard screen is started for a result, with the id in the leaderboardId extra.
        ShadowActivity.IntentForResult leaderboard = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("lb1", leaderboard.intent.getStringExtra("leaderboardId"));
    }

    @Test
    public void rateCountsAttemptsAndResetsWhenTheFlowCompletes() throws Exception {
        start();
        // On a fresh start the prompt can be shown, with zero tried attempts.
        call("rate.canShowRate");
        JSONObject can = reply();
        assertTrue(can.getBoolean("result"));
        assertEquals(0, can.getInt("tried_attempts"));

        // Showing launches the review flow. Once the flow completes, the attempt count is back to
        // zero.
        call("rate.showRate");
        assertTrue(reply().getBoolean("result"));
        assertEquals("review flow launched", logs("ReviewStandIn").get(0).msg);
        call("rate.canShowRate");
        assertEquals(0, reply().getInt("tried_attempts"));
    }

    @Test
    public void adsConfigureNeedsAnAppIdAndIdfaIsStable() throws Exception {
        start();
        // An empty app id configures nothing, so no line is logged.
        call("googlemobileadsinterstitial.configure", "appid", "");
        assertTrue(logs("MobileAdsStandIn").isEmpty());
        // A configure with an app id logs the request configuration first, then initialize for
        // this package.
        call("googlemobileadsreward.configure", "appid", "app1");
        assertTrue(reply().getBoolean("result"));
        List<ShadowLog.LogItem> configured = logs("MobileAdsStandIn");
        assertTrue(configured.get(0).msg.startsWith("setRequestConfiguration testDeviceIds=[A3B14C004B0E8629FFF3B1C47E10653E"));
        assertEquals("initialize com.evdero.stackthree", configured.get(1).msg);

        // The advertising id is the same whether it is asked for under googleads or
        // googlemobileadsinterstitial.
        call("googleads.getidfa");
        String idfa = reply().getString("result");
        assertFalse(idfa.isEmpty());
        call("googlemobileadsinterstitial.getidfa");
        assertEquals(idfa, reply().getString("result"));
    }

    @Test
    public void interstitialLoadShowAndRelease() throws Exception {
        start();
        // With nothing loaded, release still answers true, while show answers false.
        call("googlemobileadsinterstitial.interstitialrelease");
        assertTrue(reply().getBoolean("result"));
        call("googlemobileadsinterstitial.interstitialshow");
        assertFalse(reply().getBoolean("result"));

        // configure with an ad unit loads an interstitial and answers adloaded.
        call("googleads.configure", "adunitid", "unit1");
        assertEquals("adloaded", reply().getString("event"));
        // Init with the same unit answers result true and carries no event key.
        call("googlemobileadsinterstitial.interstitialinit", "adunitid", "unit1");
        JSONObject held = reply();
        assertTrue(held.getBoolean("result"));
        assertFalse(held.has("event"));

        // Show answers an interstitialShow event with result true.
        call("googlemobileadsinterstitial.interstitialshow");
        JSONObject shown = reply();
        assertEquals("interstitialShow", shown.getString("event"));
        assertTrue(shown.getBoolean("result"));

        // An empty unit id answers an error event.
        call("googlemobileadsinterstitial.interstitialinit", "adunitid", "");
        assertEquals("error", reply().getString("event"));
    }

    @Test
    public void rewardedAdLoadShowAndErrors() throws Exception {
        start();
        // Showing before any init answers a message starting with Uninitialized.
        call("googlemobileadsreward.rewardshow");
        assertTrue(reply().getString("message").startsWith("Uninitialized"));

        // An empty unit id answers invalidrequest rather than an error event.
        call("googlemobileadsreward.rewardinit", "adunitid", "");
        assertEquals("invalidrequest", reply().getString("event"));

        call("googlemobileadsreward.rewardinit", "adunitid", "reward1");
        assertEquals("adloaded", reply().getString("event"));
        // Showing a loaded ad answers adcompleted, with a non-empty reward type and a positive
        // amount.
        call("googlemobileadsreward.rewardshow");
        JSONObject completed = reply();
        assertEquals("adcompleted", completed.getString("event"));
        assertTrue(completed.getBoolean("result"));
        assertFalse(completed.getString("type").isEmpty());
        assertTrue(completed.getInt("amount") > 0);

        // Showing uses the ad up, so a second show answers the not-loaded message.
        call("googlemobileadsreward.rewardshow");
        assertEquals("The rewarded ad wasn't loaded yet.", reply().getString("message"));
    }
}
