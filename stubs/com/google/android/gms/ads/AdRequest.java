// Stand-in for Google Mobile Ads (AdMob), an ad service not rebuilt here.
package com.google.android.gms.ads;

public class AdRequest {
    /** Codes of a failed load, as LoadAdError.getCode gives them. */
    public static final int ERROR_CODE_INTERNAL_ERROR = 0;
    public static final int ERROR_CODE_INVALID_REQUEST = 1;
    public static final int ERROR_CODE_NETWORK_ERROR = 2;
    public static final int ERROR_CODE_NO_FILL = 3;
    public static final int ERROR_CODE_APP_ID_MISSING = 8;
    public static final int ERROR_CODE_MEDIATION_NO_FILL = 9;

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
