// Stand-in for the Facebook SDK, a sign-in, ad and analytics service not rebuilt here (Audience Network).
package com.facebook.ads;

public class AdError {
    private final String errorMessage;

    public AdError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
