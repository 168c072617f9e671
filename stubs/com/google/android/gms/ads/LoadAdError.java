// Stand-in for Google Mobile Ads (AdMob), an ad service not rebuilt here.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    /** The request was invalid, e.g. an empty ad unit id. */
    public static final int ERROR_CODE_INVALID_REQUEST = 1;

    public LoadAdError(int code) {
        super(code);
    }
}
