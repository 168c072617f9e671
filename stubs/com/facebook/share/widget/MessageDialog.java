// Stand-in for the Facebook SDK, a sign-in, ad and analytics service not rebuilt here (share): a message share that succeeds.
package com.facebook.share.widget;

import android.app.Activity;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

public class MessageDialog {
    private FacebookCallback<Sharer.Result> callback;

    public MessageDialog(Activity activity) {
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        this.callback = callback;
    }

    public void show(ShareLinkContent content) {
        Log.i("FacebookShareStandIn", "message " + content.getContentUrl());
        if (callback != null) {
            callback.onSuccess(new Sharer.Result());
        }
    }
}
