package com.evdero.baseutils;

import android.app.Activity;

import com.onesignal.OneSignal;

public class FRVROneSignal {
    public static void init(final JSCall c, final Activity activity) {
        // Enable verbose OneSignal logging to debug issues if needed.
        OneSignal.setLogLevel(OneSignal.LOG_LEVEL.VERBOSE, OneSignal.LOG_LEVEL.NONE);

// OneSignal Initialization
        OneSignal.initWithContext(activity.getApplication());
        OneSignal.setAppId("YOUR_ONESIGNAL_APP_ID");
    }
}
