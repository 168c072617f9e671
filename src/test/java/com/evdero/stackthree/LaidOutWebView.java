package com.evdero.stackthree;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.view.View;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;
import java.util.List;

/**
 * Robolectric's WebView hands its frame to a browser engine that isn't there, so it never takes
 * the size it is laid out at. This shadow keeps that size, as a device's WebView does, so that
 * MainActivity's resize poll sees the first resize. It also keeps every URL loaded, scripts
 * included, where Robolectric keeps only the last.
 */
@Implements(WebView.class)
public class LaidOutWebView extends ShadowWebView {
    @RealObject
    private WebView realWebView;

    final List<String> loadedUrls = new ArrayList<>();

    @Implementation
    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url);
        loadedUrls.add(url);
    }

    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        return reflector(ViewFrame.class, realWebView).setFrame(left, top, right, bottom);
    }

    @ForType(View.class)
    interface ViewFrame {
        @Direct
        boolean setFrame(int left, int top, int right, int bottom);
    }
}
