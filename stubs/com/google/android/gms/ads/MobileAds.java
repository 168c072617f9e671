// Stand-in for Google Mobile Ads (AdMob), an ad service not rebuilt here: logs what it gets.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class MobileAds {
    private static final String TAG = "MobileAdsStandIn";

    public static void initialize(Context context) {
        Log.i(TAG, "initialize " + context.getPackageName());
    }

    public static void setRequestConfiguration(RequestConfiguration configuration) {
        Log.i(TAG, "setRequestConfiguration testDeviceIds=" + configuration.getTestDeviceIds());
    }
}
