// Stand-in for the Facebook SDK, a sign-in, ad and analytics service not rebuilt here (gaming services): keeps the
// launch intent's string extra "payload".
package com.facebook.gamingservices;

import android.content.Intent;

public class GamingPayload {
    public static final String EXTRA_PAYLOAD = "payload";

    private static String payload;

    public static void loadPayloadFromIntent(Intent intent) {
        payload = intent.getStringExtra(EXTRA_PAYLOAD);
    }

    public static String getPayload() {
        return payload;
    }
}
