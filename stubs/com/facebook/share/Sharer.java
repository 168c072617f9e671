// Stand-in for the Facebook SDK, a sign-in, ad and analytics service not rebuilt here (share).
package com.facebook.share;

public interface Sharer {
    class Result {
    }
}
