// Stand-in for the Facebook SDK, a sign-in, ad and analytics service not rebuilt here (Audience Network).
package com.facebook.ads;

public interface Ad {
}
