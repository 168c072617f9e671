/*
 * Static bridge methods that answer JSCall requests from script code with Android services:
 * opening and sharing links, reporting the locale country, hiding the system bars, and checking
 * for and launching the in-app review flow of the store package named in the code. A shared map
 * from event name to JSCall objects ties the event methods together. listenForEvent records
 * listeners in that map, and fireEvent answers each of them with one value map. trackError sends
 * error text down the same path as an "onError" event. canShowRate opens the app's preferences on
 * first use, and showRate registers a one-shot receiver before it sends its request broadcast.
 */
package com.evdero.baseutils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;

public class Android {

    /**
     * Maps an event name to the JSCall objects registered for it, in arrival order; the key "*"
     * holds listeners that are answered for every fired event.
     */
    private static final HashMap<String, ArrayList<JSCall>> callbacks = new HashMap<>();
    /**
     * Holds the receiver made by the latest showRate call; each call replaces the reference.
     */
    private static BroadcastReceiver auth;

    public static void openURL(JSCall c, Activity activity) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse( c.getString("url", "http://missingurl.com") ) );
        activity.startActivity(i);
    }

    public static void getCountry(JSCall c, Activity activity) {
        // Locale.getCountry gives an empty string when the configuration's primary locale carries
        // no country, so callers can receive "".
        c.done("localeCountryCode", activity.getResources().getConfiguration().locale.getCountry());
    }

    public static void shareLink(JSCall c, Activity activity) {

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, c.getString("title", "[Title Missing]"));
        intent.putExtra(Intent.EXTRA_TEXT, c.getString("url", "http://urlmissing.com"));

        activity.startActivity(Intent.createChooser(intent, c.getString("dialogtitle", "Share Link!")));
    }

    /**
     * Registers c under its "event" argument without deduplication, so the same call registered
     * twice is answered twice per event; a missing argument files it under the empty string.
     */
    public static void listenForEvent(JSCall c) {
        String event = c.getString("event", "");

        ArrayList<JSCall> calls = callbacks.get(event);
        if(calls == null)
            calls = new ArrayList<>();

        calls.add(c);
        // Needed for a list created just above; for an existing list it stores the same object
        // again.
        callbacks.put(event, calls);
    }

    /**
     * The values map is changed in place by adding "_event", so a caller's map keeps that key
     * afterwards, and a null map becomes one holding only "_event". Exact-name listeners are
     * answered first, then "*" listeners, so an event fired under the name "*" reaches those
     * listeners twice.
     */
    public static void fireEvent(String event, HashMap<String, Object> values) {
        if(values == null)
            values = new HashMap<>();

        values.put("_event", event);

        ArrayList<JSCall> calls = callbacks.get(event);
        if(calls != null) {
            for(JSCall c: calls)
                c.done(values);
        }

        ArrayList<JSCall> requests = callbacks.get("*");
        if(requests != null) {
            for(JSCall c: requests) {
                c.done(values);
            }
        }
    }

    /**
     * Opened on the first canShowRate call, under the package name in private mode, and reused
     * after that.
     */
    private static SharedPreferences sharedPreferences;
    public static final String RATE_CTA_ATTEMPTS = "RATE_CTA_ATTEMPTS";
    /**
     * Answers "result" true only when the store package is installed and its metadata has a
     * positive value under the review key; "tried_attempts" is the stored RATE_CTA_ATTEMPTS count,
     * 0 when never written.
     */
    public static void canShowRate(JSCall c, Activity activity) {
        if (sharedPreferences == null) {
            sharedPreferences = activity
                    .getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        }

        boolean result = false;
        try {
            PackageManager manager = activity.getPackageManager();
            ApplicationInfo info = manager.getApplicationInfo("com.sec.android.app.samsungapps", PackageManager.GET_META_DATA);
            Bundle aBundle = info.metaData;
            int appVersionCodeHasInAppReview = aBundle.getInt("com.sec.android.app.samsungapps.review.inappReview", 0);
            // A metadata value of 0, or a missing key (getInt falls back to 0), leaves the result
            // false.
            if(appVersionCodeHasInAppReview > 0) {
                result = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
           result = false;
        }
        HashMap vals = new HashMap();
        vals.put("tried_attempts", sharedPreferences.getInt(RATE_CTA_ATTEMPTS, 0));
        vals.put("result", result);
        c.done(vals);
    }

    /**
     * setSystemUiVisibility replaces the decor view's earlier flags, and calling this again after
     * a swipe has brought the bars back hides them again.
     */
    public static void hideSystemUI(Activity activity) {
        activity.getWindow().getDecorView().setSystemUiVisibility(
                // Lay the content out as if the system bars were hidden
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                // Hide the nav bar and status bar
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                // Immersive mode
                  | View.SYSTEM_UI_FLAG_IMMERSIVE);
    }

    /**
     * The request broadcast asks the store for review authority; its response broadcast carries a
     * deeplink that the receiver opens before answering c with "result" true.
     */
    public static void showRate(final JSCall c, final Activity activity) {
        Intent intent = new Intent("com.sec.android.app.samsungapps.REQUEST_INAPP_REVIEW_AUTHORITY");
        intent.setPackage( "com.sec.android.app.samsungapps" );
        intent.putExtra("callerPackage", activity.getPackageName());
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.sec.android.app.samsungapps.RESPONSE_INAPP_REVIEW_AUTHORITY");
        auth = new BroadcastReceiver()
        {
            public void onReceive(Context context, Intent intent) {
                // One response answers this request; the receiver does not stay registered.
                activity.unregisterReceiver(this);
                boolean hasAuthority = intent.getBooleanExtra("hasAuthority", false);
                String id = intent.getStringExtra("deeplinkUri");
                // Without a deeplink the receiver returns and c is never answered.
                if (id == null)
                    return;
                Intent rate = new Intent();
                rate.setData( Uri.parse(id) );
                rate.setPackage( "com.sec.android.app.samsungapps" );
                rate.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                activity.startActivity(rate);
                c.done("result", true);
            }
        };
        // From Android 14 a receiver for another app's broadcast must say that it is exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            activity.registerReceiver(auth, intentFilter, Context.RECEIVER_EXPORTED);
        else
            activity.registerReceiver(auth, intentFilter);
        // Sent only after registration, so the response cannot arrive before the receiver is
        // listening.
        activity.sendBroadcast(intent);
    }

    /**
     * Listeners receive a map holding "cause" and "_event" = "onError", along with any "*"
     * listeners.
     */
    public static void trackError(String message) {
        HashMap vals = new HashMap();

        vals.put("cause", message);

        Android.fireEvent("onError", vals);
    }
}
