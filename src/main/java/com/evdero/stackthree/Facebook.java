/*
 * Bridges script calls to the Facebook SDK for login, access tokens, link sharing, interstitial
 * ads and a check for the Facebook app. init must run first: it creates the callback manager that
 * login and both share dialogs register with, and onActivityResult must forward activity results
 * to it for those callbacks to fire. Login results go back to the single pending call held in
 * lastLoginRequest, while each interstitial keeps its own call and reports every ad event through
 * it.
 */
package com.evdero.stackthree;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSettings;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.MessageDialog;
import com.facebook.share.widget.ShareDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;

import com.evdero.baseutils.JSCall;

public class Facebook {
    private static final String FACEBOOK_PACKAGE_NAME = "com.facebook.katana";
    private static boolean enabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1;
    private static boolean adsEnabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1;

    /**
     * Holds the one login awaiting a reply; a second login before the first ends replaces it, and
     * each callback clears it after answering.
     */
    private static JSCall lastLoginRequest = null;
    private static CallbackManager callbackManager = null;
    /**
     * Interstitials keyed by the script's id, filled by interstitialInit and emptied by
     * interstitialRelease.
     */
    private static HashMap<String,Interstitial> interstitials = new HashMap<String,Interstitial>();

    public static void init(Application owner){
        AppEventsLogger.activateApp(owner);
        AdSettings.addTestDevice("30708eb07728d4c6e16f2a091d5d82f2");
        AdSettings.addTestDevice("6beb2bb93d1d58b1949202860589399c");
        AdSettings.addTestDevice("F12DC3AE3D95ED85ED068BE9764DBCBB");
        // Created only here; until init runs, onActivityResult drops results and no login callback
        // exists.
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // A result with no pending call is ignored.
                        if( lastLoginRequest != null){
                            sendToken(lastLoginRequest, loginResult.getAccessToken());
                            lastLoginRequest = null;
                        }
                    }

                    @Override
                    public void onCancel() {
                        if( lastLoginRequest != null){
                            HashMap<String,Object> data = new HashMap<String,Object>();
                            data.put( "error", "facebook login cancelled");
                            lastLoginRequest.done(data);
                            lastLoginRequest = null;
                        }
                    }

                    @Override
                    public void onError(FacebookException e) {
                        if( lastLoginRequest != null){
                            HashMap<String,Object> data = new HashMap<String,Object>();
                            data.put( "error", "facebook login error " + e.toString());
                            lastLoginRequest.done(data);
                            lastLoginRequest = null;
                        }
                    }
                });
    }
    /**
     * The host activity must pass its results here; the login and share dialogs finish through
     * callbackManager.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        if( callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    public static void getAuthToken(JSCall call){
        // With no logged-in user the current token is null, which sendToken answers with empty
        // strings.
        sendToken( call, AccessToken.getCurrentAccessToken());
	}

    public static void login(JSCall call, Activity owner) {
        // Permissions are passed as "permission0" .. "permission99"
        ArrayList<String> permissions = new ArrayList<String>();
        // All 100 keys are checked, so a gap in the numbering does not end the scan.
        for( int i = 0; i != 100; ++i){
            String p = call.getString("permission" + i, "-missing-");
            if( p != "-missing-"){
                permissions.add(p);
            }
        }
        // Stored before login starts, so the callback registered in init can find the call to
        // answer.
        lastLoginRequest = call;
        LoginManager.getInstance().logInWithReadPermissions(owner, permissions);
    }

    public static void logout(){
        LoginManager.getInstance().logOut();
    }

    private static void sendToken( JSCall call, AccessToken token){
        HashMap<String,Object> response = new HashMap<String,Object>();
        // All three keys are always present, so the script can read them without checking.
        if( token != null){
            // The pattern adds a literal 'Z', so the time is formatted in UTC.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            response.put( "token", token.getToken());
            // getExpires yields a Date, printed in UTC with milliseconds.
            response.put( "expiration", df.format(token.getExpires()));
            response.put( "userid", token.getUserId());
        }
        else{
            response.put( "token", "");
            response.put( "expiration", "");
            response.put( "userid", "");
        }
        call.done(response);
    }

    public static void shareLink(final JSCall call, Activity owner){
        ShareLinkContent content = new ShareLinkContent.Builder()
                .setContentUrl( Uri.parse( call.getString("url", "http://missingurl.com")))
                .setContentTitle( call.getString("title", "Missing Title"))
                .setImageUrl( Uri.parse( call.getString("imageurl", "http://missingurl.com/missingimage.jpg")))
                .setContentDescription( call.getString("description", "This is the missing description."))
                .build();
        // Both dialogs report the share's outcome through this callback.
        FacebookCallback<Sharer.Result> shareCallback = new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                call.done("result", "success");
            }

            @Override
            public void onCancel() {
                call.done("result", "cancelled");
            }

            @Override
            public void onError(FacebookException error) {
                // Errors reply with result "error" plus the exception text under "error".
                call.done("result", "error", "error", error.toString());
            }
        };
        // inmessenger selects Messenger's MessageDialog; otherwise the regular share dialog is
        // shown.
        if( call.getBool("inmessenger", false)) {
            MessageDialog messageDialog = new MessageDialog( owner);
            messageDialog.registerCallback(callbackManager, shareCallback);
            messageDialog.show(content);
        }
        else{
            ShareDialog shareDialog = new ShareDialog( owner);
            shareDialog.registerCallback(callbackManager, shareCallback);
            shareDialog.show(content);
        }
    }

    public static void interstitialInit(JSCall call, Activity owner){
        String id = call.getString("id", "");
        String placementId = call.getString("placementid", "");

        Interstitial ad = interstitials.get(id);
        // A repeated id only logs and keeps the first ad; the new call receives no events.
        if( ad == null){
            ad = new Interstitial(call, placementId, owner);
            interstitials.put( id, ad);
        }
        else{
            Log.e("Wrapper", "Already initialized interstitial with id: " + id);
        }
    }

    /**
     * Owns one InterstitialAd and reports each listener event through the JSCall that created it,
     * so done may run many times on that call.
     */
    public static class Interstitial implements InterstitialAdListener{
        private final InterstitialAd ad;
        private final JSCall call;
        private final Activity activity;

        public Interstitial( JSCall jscall, String placementId, Activity owner){
            call = jscall;
            activity = owner;
            ad = new InterstitialAd(owner, placementId);
            ad.setAdListener(this);
            // Loading starts at construction; onAdLoaded or onError reports the outcome.
            ad.loadAd();
        }

        public void show(){
            ad.show();
        }

        @Override
        public void onInterstitialDisplayed(Ad ad) {
        }

        @Override
        public void onInterstitialDismissed(Ad ad) {
            call.done( "event", "adclosed");
        }

        @Override
        public void onError(Ad ad, AdError adError) {
            call.done( "event", "error", "message", adError.getErrorMessage());
        }

        @Override
        public void onAdLoaded(Ad ad) {
            call.done( "event", "adloaded");
        }

        @Override
        public void onAdClicked(Ad ad) {
            call.done( "event", "adclicked");
        }

        @Override
        public void onLoggingImpression(Ad ad) {
            call.done( "event", "loggingImpression");
        }

        public void destroy(){
            ad.destroy();
        }
    }

    public static void interstitialShow(JSCall call){
        String id = call.getString("id", "");
        Interstitial ad = interstitials.get(id);
        // Unknown ids are only logged; the call gets no reply.
        if( ad != null){
            ad.show();
        }
        else{
            Log.e( "Wrapper", "Unknown interstitial. id: " + id);
        }
    }
    public static void interstitialRelease(JSCall call){
        String id = call.getString("id", "");
        Interstitial ad = interstitials.get(id);
        if( ad != null){
            ad.destroy();
            // Removing the entry lets the id be initialized again; an unknown id does nothing.
            interstitials.remove(id);
        }
    }

    public static void facebookAppAvailable(JSCall call, Activity activity){
        PackageManager pm = activity.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            // getPackageInfo throws NameNotFoundException when the app is not installed, leaving
            // packageInfo null.
            packageInfo = pm.getPackageInfo(FACEBOOK_PACKAGE_NAME, 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.i("Wrapper", "Facebook package was not found.");
        }
        boolean fbAvailable = packageInfo != null;
        if(fbAvailable) {
            Log.i("Wrapper", "Facebook package found.");
        }
        HashMap<String, Object> result = new HashMap<String, Object>();
        result.put("result", fbAvailable);
        call.done( result);

    }

}
