// Stand-in for Google Mobile Ads (AdMob), an ad service not rebuilt here.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(int code) {
        super(code);
    }
}
