/*
 * Sets up OneSignal push for the activity, showing notifications while the app is in front and
 * unsubscribing when notifications are turned off.
 */
package com.evdero.stackthree;

import android.app.Activity;

import com.onesignal.OneSignal;

import com.evdero.baseutils.JSCall;

public class FRVROneSignal {
    public static void init(JSCall call, Activity owner){
        OneSignal.startInit(owner)
                .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                .unsubscribeWhenNotificationsAreDisabled(true);
        OneSignal.init(owner, "REMOTE", "YOUR_ONESIGNAL_APP_ID");
    }
}
