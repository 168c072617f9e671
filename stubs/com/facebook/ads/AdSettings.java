// Stand-in for the Facebook SDK, a sign-in, ad and analytics service not rebuilt here (Audience Network): logs test devices.
package com.facebook.ads;

import android.util.Log;

public class AdSettings {
    public static void addTestDevice(String deviceIdHash) {
        Log.i("FacebookAdsStandIn", "addTestDevice " + deviceIdHash);
    }
}
