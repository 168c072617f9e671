// Stand-in for Google Mobile Ads (AdMob), an ad service not rebuilt here: what a load answers.
package com.google.android.gms.ads;

public abstract class AdLoadCallback<T> {
    public void onAdLoaded(T ad) {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }

    /** Answers a load of adUnitId: the ad for a non-empty id, an invalid request for an empty one. */
    public void answer(String adUnitId, T ad) {
        if (adUnitId == null || adUnitId.isEmpty()) {
            onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_INVALID_REQUEST));
        } else {
            onAdLoaded(ad);
        }
    }
}
