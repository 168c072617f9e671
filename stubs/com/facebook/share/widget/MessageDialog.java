// Stand-in for the Facebook SDK, a sign-in, ad and analytics service not rebuilt here (share): logs what it would send.
package com.facebook.share.widget;

import android.app.Activity;
import android.util.Log;

import com.facebook.share.model.ShareLinkContent;

public class MessageDialog {
    public static void show(Activity activity, ShareLinkContent content) {
        Log.i("FacebookShareStandIn", "message " + content.getContentUrl());
    }
}
