// Stand-in for Google Mobile Ads (AdMob), an ad service not rebuilt here: an interstitial that loads for any non-empty ad unit id and logs when shown.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;

public class InterstitialAd {
    private final String adUnitId;

    private InterstitialAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback callback) {
        callback.answer(adUnitId, new InterstitialAd(adUnitId));
    }

    public void show(Activity activity) {
        Log.i("MobileAdsStandIn", "interstitial shown: " + adUnitId);
    }
}
