package com.evdero.stackthree;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the page's part: posts messages to the registered androidwrapper interface of a
 * MainActivity started as the app starts it, and reads the script the app runs in the WebView.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LaidOutWebView.class)
public abstract class PageHarness {
    private static final String REPLY_START = "javascript:Host.callResult('json1:";

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    /** Launches BootstrapActivity with the launch intent, then the MainActivity it starts. */
    protected MainActivity start(Intent launchIntent) {
        BootstrapActivity bootstrap = Robolectric.buildActivity(BootstrapActivity.class, launchIntent).setup().get();
        return startMain(shadowOf(bootstrap).getNextStartedActivity());
    }

    protected MainActivity start() {
        return start(new Intent(Intent.ACTION_MAIN));
    }

    protected MainActivity startMain(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    @After
    public void destroyActivity() {
        if (controller != null && !activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    protected WebView webView() {
        return activity.findViewById(R.id.fullscreen_content_web);
    }

    /** Runs what is due on the main thread, the WebView's 100 ms resize poll included. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Posts {"_method": method, "_callback": "cb", args...} as the page does. */
    protected void call(String method, Object... args) throws Exception {
        JSONObject json = new JSONObject().put("_method", method).put("_callback", "cb");
        for (int i = 0; i < args.length; i += 2) {
            json.put((String) args[i], args[i + 1]);
        }
        post("json1:" + json);
    }

    /** Posts as call() does, from a thread of its own as the WebView's bridge does, then idles. */
    protected void callFromBridgeThread(String method, Object... args) throws Exception {
        Exception[] failure = new Exception[1];
        Thread bridge = new Thread(() -> {
            try {
                call(method, args);
            } catch (Exception e) {
                failure[0] = e;
            }
        });
        bridge.start();
        bridge.join();
        if (failure[0] != null) {
            throw failure[0];
        }
        idle();
    }

    protected void post(String message) throws Exception {
        Object bridge = shadowOf(webView()).getJavascriptInterface("androidwrapper");
        Method postMessage = bridge.getClass().getMethod("postMessage", String.class);
        postMessage.setAccessible(true);
        postMessage.invoke(bridge, message);
    }

    protected String lastScript() {
        return shadowOf(webView()).getLastLoadedUrl();
    }

    /** The last Host.callResult payload, or null when the last script was something else. */
    protected JSONObject reply() throws Exception {
        String url = lastScript();
        return url == null || !url.startsWith(REPLY_START) ? null : parseReply(url);
    }

    /** Every Host.callResult payload that this activity's WebView has run, in order. */
    protected List<JSONObject> replies() throws Exception {
        List<JSONObject> replies = new ArrayList<>();
        for (String url : ((LaidOutWebView) Shadow.extract(webView())).loadedUrls) {
            if (url.startsWith(REPLY_START)) {
                replies.add(parseReply(url));
            }
        }
        return replies;
    }

    private static JSONObject parseReply(String url) throws Exception {
        // Undoes the JavaScript string literal's escapes: a backslash takes the next character.
        StringBuilder json = new StringBuilder();
        for (int i = REPLY_START.length(); i < url.length() - 2; i++) {
            char ch = url.charAt(i);
            json.append(ch == '\\' ? url.charAt(++i) : ch);
        }
        return new JSONObject(json.toString());
    }
}
