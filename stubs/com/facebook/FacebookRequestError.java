// Stand-in for the Facebook SDK, a sign-in, ad and analytics service not rebuilt here.
package com.facebook;

public class FacebookRequestError {
}
