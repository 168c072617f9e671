/*
 * Wraps the Facebook SDK for script callers: login and token reporting, link sharing in the feed
 * or in Messenger, interstitial ads kept under caller-chosen ids, a Graph lookup of the user's id
 * for another app, gaming payload restoration and a check for the installed app. init must run
 * first. It sets the enabled flag that most entry points check and creates the CallbackManager
 * through which the login and share dialogs report. That manager only sees results when the host
 * activity forwards them to onActivityResult. Login keeps one pending request, which the callback
 * registered in init answers and clears.
 */
package com.evdero.baseutils;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.HttpMethod;
import com.facebook.LoginStatusCallback;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSettings;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.gamingservices.GamingPayload;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Facebook {
    private static final String TAG = "FacebookImpl";

    private static final String FACEBOOK_PACKAGE_NAME = "com.facebook.katana";

    /**
     * Created by a successful init and shared by the login callback and both share dialogs.
     */
    private static CallbackManager callbackManager;
    /**
     * Holds one request at a time; a second login before the first finishes replaces it, so the
     * first is never answered.
     */
    private static JSCall lastLoginRequest;
    /**
     * False until init succeeds; while it is false, most methods answer "result" false at once.
     */
    private static boolean enabled;

    /**
     * Interstitial id to live ad; interstitialInit adds entries and interstitialRelease destroys
     * and removes them.
     */
    private static final HashMap<String, Interstitial> interstitials = new HashMap<>();

    public static boolean init(Application application) {
        try {
            AppEventsLogger.activateApp(application);
            enabled = true;
        } catch(Throwable t) {
            // If activation throws, nothing else is set up, and the callers that check the flag
            // are answered with "result" false.
            enabled = false;
            return false;
        }

        // Registers the listed devices as ad test devices.
        AdSettings.addTestDevice("30708eb07728d4c6e16f2a091d5d82f2");
        AdSettings.addTestDevice("6beb2bb93d1d58b1949202860589399c");
        AdSettings.addTestDevice("F12DC3AE3D95ED85ED068BE9764DBCBB");

        callbackManager = CallbackManager.Factory.create();

        // One callback serves every login. Each branch answers and clears lastLoginRequest, and a
        // result that arrives with no pending request is ignored.
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>()
        {
            @Override
            public void onSuccess(LoginResult loginResult)
            {
                if (lastLoginRequest != null)
                {
                    sendToken(lastLoginRequest, loginResult.getAccessToken());
                    lastLoginRequest = null;
                }
            }

            @Override
            public void onCancel()
            {
                if (lastLoginRequest != null)
                {
                    HashMap<String, Object> results = new HashMap<>();
                    results.put("error", "facebook login cancelled");
                    lastLoginRequest.done(results);
                    lastLoginRequest = null;
                }
            }

            @Override
            public void onError(FacebookException error)
            {
                if (lastLoginRequest != null)
                {
                    HashMap<String, Object> results = new HashMap<>();
                    results.put("error", "facebook login error " + error.toString());
                    lastLoginRequest.done(results);
                    lastLoginRequest = null;
                }
            }
        });
        return true;
    }

    /**
     * The host activity must forward its results here, or login and share callbacks never fire.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (callbackManager != null && enabled)
        {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    //facebook login
    public static void getAuthToken(final JSCall c)
    {
        if (!enabled) {
            c.done("result", false);
            return;
        }
        // The current token may be null, in which case sendToken answers with empty strings.
        final AccessToken token = AccessToken.getCurrentAccessToken();
        sendToken(c, token);
    }

    public static void login(final JSCall c, Activity activity)
    {
        if (!enabled) {
            c.done("result", false);
            return;
        }
        ArrayList<String> permissions = new ArrayList<String>();
        // Scans "permission0" through "permission99" and allows gaps: setting permission0 and
        // permission2 yields two permissions. A permission spelled "-missing-" is skipped.
        for (int n = 0; n != 100; ++n)
        {
            String permission = c.getString("permission" + n, "-missing-");
            if (!permission.equals("-missing-"))
                permissions.add(permission);
        }

        // Set before login starts so the callback registered in init can find it.
        lastLoginRequest = c;

        LoginManager.getInstance().logInWithReadPermissions(activity, permissions);
    }

    public static void logout() { LoginManager.getInstance().logOut(); }

    private static void sendToken(JSCall c, AccessToken token)
    {
        HashMap<String, Object> results = new HashMap<>();
        if (token != null) {
            // For example, an expiry at the Unix epoch is sent as "1970-01-01T00:00:00.000Z".
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            results.put("token", token.getToken());
            results.put("expiration", formatter.format(token.getExpires()));
            results.put("userid", token.getUserId());
        } else {
            // A null token still yields the same three keys, each holding an empty string.
            results.put("token", "");
            results.put("expiration","");
            results.put("userid", "");
        }
        c.done(results);
    }

    public static void shareLink(final JSCall c, Activity activity)
    {
        if (!enabled) {
            c.done("result", false);
            return;
        }

        ShareLinkContent content = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse( c.getString("url", "http://missingurl.com")))
                .build();

        boolean inMessenger = c.getBool("inmessenger", false);

        // Both dialogs report the share's outcome through this callback.
        FacebookCallback<Sharer.Result> shareCallback = new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                c.done("result", "success");
            }

            @Override
            public void onCancel() {
                c.done("result", "cancelled");
            }

            @Override
            public void onError(FacebookException error) {
                c.done("result", "error", "error", error.toString());
            }
        };
        // "inmessenger" selects the Messenger dialog over the feed share dialog; both report
        // through the shared callbackManager.
        if (inMessenger) {
            MessageDialog messageDialog = new MessageDialog(activity);
            messageDialog.registerCallback(callbackManager, shareCallback);
            messageDialog.show(content);
        } else {
            ShareDialog shareDialog = new ShareDialog(activity);
            shareDialog.registerCallback(callbackManager, shareCallback);
            shareDialog.show(content);
        }
    }

    public static void interstitialInit(JSCall c, Activity activity) {
        if (!enabled) {
            c.done("result", false);
            return;
        }
        final String id = c.getString("id", "");
        final String placementId = c.getString("placementid", "");

        Interstitial i = interstitials.get(id);
        // A repeated id is only logged; the first ad stays in the map and the new call's JSCall
        // gets no answer.
        if (i == null) {
            interstitials.put(id, new Interstitial(c, placementId, activity));
        }
        else {
            Log.e(TAG, "Already initialized interstitial with id: " + id);
        }
    }

    public static void interstitialShow(JSCall c) {
        if (!enabled) {
            c.done("result", false);
            return;
        }
        final String id = c.getString("id", "");
        // An unknown id is only logged, and c is not answered.
        Interstitial i = interstitials.get(id);

        if (i != null) {
            i.show();
        }
        else {
            Log.e(TAG, "Unknown interstitial. id: " + id);
        }
    }

    public static void interstitialRelease(JSCall c) {
        if (!enabled) {
            c.done("result", false);
            return;
        }
        final String id = c.getString("id", "");
        Interstitial i = interstitials.get(id);
        // Destroyed before removal; an unknown id is ignored without answering c.
        if (i != null) {
            i.destroy();
            interstitials.remove(id);
        }
    }

    public static void getFbAccountUserIdForAppId(final JSCall c) {
        final String appId = c.getString("appId", "");
        if (appId.isEmpty() || !enabled) {
            c.done("result", false);
            return;
        }

        Bundle params = new Bundle();
        params.putString("app", appId);

        // Runs with the current token. The response's "data" array pairs a user id with an app
        // object, and the callback answers later on completion.
        GraphRequest graphRequest = new GraphRequest(AccessToken.getCurrentAccessToken(), "me/ids_for_business", params, HttpMethod.GET, (response) -> {
            if (response.getError() == null) {
                JSONObject graphObject = response.getJSONObject();
                try {
                    JSONArray data = graphObject.getJSONArray("data");

                    long jsonArrayLength = data.length();
                    // With data [{"id":"u1","app":{"id":"A"}}] and appId "A" the answer is result
                    // true with userId "u1"; the first match wins.
                    for (int i = 0; i < jsonArrayLength; i++) {
                        JSONObject jsonObject = data.getJSONObject(i);
                        JSONObject app = jsonObject.getJSONObject("app");
                        String userId = jsonObject.getString("id");
                        if (app.getString("id").equals(appId)) {
                            c.done("result", true, "userId", userId);
                            return;
                        }
                    }
                    c.done("result", false, "error", "No matching application ID could be found for migration");
                } catch (JSONException e) {
                    e.printStackTrace();
                    c.done("result", false, "error", e.getLocalizedMessage());
                }
            } else {
                c.done("result", false, "error", "invalid response from Facebook Graph API");
            }
        });
        graphRequest.executeAsync();
    }

    /**
     * Resets the stored payload, then parses the SDK's payload string into a map. Bad JSON resets
     * it again. When the web view has already resized, the payload is fired as "onPayload" and
     * invalidated; otherwise it stays stored.
     */
    public static void restorePayload(GameDelegate gd) {
        if (!enabled) return;
        gd.initFBPayload();
        String result = GamingPayload.getPayload();
        if (result != null) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                HashMap<String, Object> payloadToFire = JSCall.toMap(jsonObject);
                gd.setFBPayload(payloadToFire);
            }
            catch (JSONException exception) {
                gd.initFBPayload();
            }

            //fire payload if the webview has already been resized
            if (gd.hasResizeHappenned()) {
                HashMap<String, Object> payload = gd.getFBPayload();
                // Locks the payload map so that firing and invalidating do not interleave with
                // other code that locks the same map.
                synchronized (payload) {
                    Android.fireEvent("onPayload", payload);
                    gd.invalidadeFBPayload();
                }
            }
        }
    }

    /**
     * Skips the enabled check. It answers with token fields on completion and "result" false
     * otherwise, and an error is also reported as an "onError" event.
     */
    public static void checkExpressLogin(final JSCall c, Activity activity) {
        LoginManager.getInstance().retrieveLoginStatus(activity.getApplication(), new LoginStatusCallback() {
            @Override
            public void onCompleted(AccessToken accessToken) {
                sendToken(c, accessToken);
            }

            @Override
            public void onFailure() {
                c.done("result", false);
            }

            @Override
            public void onError(Exception exception) {
                Android.trackError("Error on attemmpting Facebook Express Login: " + exception.toString());
                c.done("result", false);
            }
        });
    }

    public static void loadPayload(final Intent intent){
        // Stores the intent's payload in the SDK, where restorePayload later reads it through
        // getPayload.
        GamingPayload.loadPayloadFromIntent(intent);
    }

    public static void facebookAppAvailable(final JSCall c, Activity activity) {
        if (!enabled) {
            c.done("result", false);
            return;
        }
        PackageManager manager = activity.getPackageManager();
        PackageInfo info = null;
        try {
            // getPackageInfo throws when the package is absent, leaving info null and the result
            // false.
            info = manager.getPackageInfo(FACEBOOK_PACKAGE_NAME, 0);
        } catch (PackageManager.NameNotFoundException ignored) {
            Log.i(TAG, "Facebook package was not found.");
        }
        boolean result = info != null;
        if (result)
            Log.i(TAG, "Facebook package found.");

        HashMap<String, Object> m = new HashMap<>();
        m.put("result", result);
        c.done(m);
    }

    /**
     * One JSCall receives every event over the ad's life (adloaded, adclicked, loggingImpression,
     * adclosed or error), so it is answered repeatedly; display sends nothing.
     */
    public static class Interstitial implements InterstitialAdListener {
        private final JSCall c;
        private final InterstitialAd ad;
        public Interstitial(JSCall c, String placementId, Activity activity) {
            this.c = c;
            ad = new InterstitialAd(activity, placementId);
            // Loading starts at construction, so "adloaded" can arrive before show is called.
            ad.loadAd(ad.buildLoadAdConfig().withAdListener(this).build());
        }

        public void show() {
            ad.show();
        }

        @Override
        public void onInterstitialDisplayed(Ad ad) {

        }

        @Override
        public void onInterstitialDismissed(Ad ad) {
            c.done("event", "adclosed");
        }

        @Override
        public void onError(Ad ad, AdError adError) {
            c.done("event", "error", "message", adError.getErrorMessage());
        }

        @Override
        public void onAdLoaded(Ad ad) {
            c.done("event", "adloaded");
        }

        @Override
        public void onAdClicked(Ad ad) {
            c.done("event", "adclicked");
        }

        @Override
        public void onLoggingImpression(Ad ad) {
            c.done("event", "loggingImpression");
        }

        public void destroy() {
            ad.destroy();
        }
    }
}
