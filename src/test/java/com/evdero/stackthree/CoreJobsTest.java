/*
 * Covers revealing the web view, lifecycle events, outgoing intents, back-press handling and
 * restarts after a lost rendering context or renderer. Some tests drive the activity controller
 * step by step to control when the first resize happens. MainActivity.resizeHappened is static, so
 * tests reset it before relying on it.
 */
package com.evdero.stackthree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/** Jobs 4 to 8: reveal, events, intents, back press and restart. */
public class CoreJobsTest extends PageHarness {

    /**
     * Revealed means the web view is visible, the image view is gone from the layout, and the last
     * script sent sets the watchdog.
     */
    private void assertRevealed() {
        assertEquals(View.VISIBLE, webView().getVisibility());
        assertNull(activity.findViewById(R.id.imageView));
        assertEquals("javascript:Host.Android.setWatchdog();", lastScript());
    }

    @Test
    public void showGameBeforeFirstResizeRevealsOnResize() throws Exception {
        MainActivity.resizeHappened = false;
        // Only create runs here, so no resize has happened and showgame must leave the view
        // hidden.
        controller = Robolectric.buildActivity(MainActivity.class).create();
        activity = controller.get();
        call("showgame");
        assertEquals(View.INVISIBLE, webView().getVisibility());

        // Finishing the lifecycle brings the first resize, which performs the reveal that showgame
        // asked for.
        controller.start().postCreate(null).resume().visible();
        idle();
        assertRevealed();
    }

    @Test
    public void showGameAfterFirstResizeRevealsAtOnce() throws Exception {
        MainActivity.resizeHappened = false;
        start();
        assertTrue(MainActivity.resizeHappened);
        assertEquals(View.INVISIBLE, webView().getVisibility());

        call("showgame");
        assertRevealed();
    }

    @Test
    public void lifecycleEventsReachTheirListenersAndStar() throws Exception {
        start();
        call("android.listenforevent", "event", "onPause");
        controller.pause();
        assertEquals("onPause", reply().getString("_event"));

        // The "*" listener receives every event, here onResume and then onBackPressed.
        call("android.listenforevent", "event", "*");
        controller.resume();
        assertEquals("onResume", reply().getString("_event"));
        activity.onBackPressed();
        assertEquals("onBackPressed", reply().getString("_event"));
    }

    @Test
    public void notificationCodeFiresOnResume() throws Exception {
        // The ncode extra is fired as a localNotification event with that code when the activity
        // resumes.
        start(new Intent().putExtra("ncode", "daily"));
        call("android.listenforevent", "event", "localNotification");
        controller.pause().resume();
        JSONObject reply = reply();
        assertEquals("localNotification", reply.getString("_event"));
        assertEquals("daily", reply.getString("code"));
    }

    @Test
    public void crashReasonFiresOnErrorThirtySecondsAfterResume() throws Exception {
        startMain(new Intent().putExtra(MainActivity.CRASH_REASON, "WebGL context lost."));
        call("android.listenforevent", "event", "onError");
        controller.pause().resume();
        // The onError event must not arrive within 29 seconds of the resume, only once 30 seconds
        // have passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertNull(reply());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        JSONObject reply = reply();
        assertEquals("onError", reply.getString("_event"));
        assertEquals("WebGL context lost.", reply.getString("cause"));
    }

    @Test
    public void openUrlShareLinkAndCountry() throws Exception {
        start();
        call("android.openurl", "url", "https://example.com/a");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/a", view.getDataString());

        call("android.sharelink", "url", "https://example.com/b", "title", "Look", "dialogtitle", "Share it");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share it", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Look", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("https://example.com/b", send.getStringExtra(Intent.EXTRA_TEXT));

        call("android.getcountry");
        assertEquals(activity.getResources().getConfiguration().locale.getCountry(), reply().getString("localeCountryCode"));
    }

    @Test
    public void backPressExitAndUnknownTypeFinish() throws Exception {
        start();
        call("android.dobackpress", "type", "Exit");
        assertTrue(activity.isFinishing());

        start();
        // An unknown back-press type finishes the activity, just as Exit does.
        call("android.dobackpress", "type", "Other");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backPressModalAnswersCancelOrFinishes() throws Exception {
        start();
        callFromBridgeThread("android.dobackpress", "type", "ShowModal", "titleTxt", "Quit?", "msgTxt", "Sure?", "confirmTxt", "Yes", "cancelTxt", "No");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ShadowAlertDialog shadow = shadowOf(dialog);
        assertEquals("Quit?", shadow.getTitle().toString());
        assertEquals("Sure?", shadow.getMessage().toString());
        assertEquals("Yes", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // The negative button answers PlayerCancel and leaves the activity running.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("PlayerCancel", reply().getString("playerAction"));
        assertFalse(activity.isFinishing());

        call("android.dobackpress", "type", "ShowModal", "cancelTxt", "No");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).cancel();
        idle();
        assertEquals("PlayerCancel", reply().getString("playerAction"));

        call("android.dobackpress", "type", "ShowModal", "confirmTxt", "Yes");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void lostContextAndRendererRestartWithTheReason() throws Exception {
        start();
        // The activity starts a new MainActivity with the lost-context reason and finishes itself.
        call("android.handledeath");
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals("WebGL context lost.", restart.getStringExtra(MainActivity.CRASH_REASON));
        assertTrue(activity.isFinishing());

        start();
        // The renderer-gone callback returns true and restarts with its own reason.
        assertTrue(shadowOf(webView()).getWebViewClient().onRenderProcessGone(webView(), null));
        restart = shadowOf(activity).getNextStartedActivity();
        assertEquals("Rendering process is gone.", restart.getStringExtra(MainActivity.CRASH_REASON));
        assertTrue(activity.isFinishing());
    }
}
