/*
 * Loads and shows one Google interstitial ad at a time on behalf of JavaScript calls.
 * interstitialInit checks Play services and the ad unit ID, stores a new
 * GoogleInterstitialListener in the static loadedAd slot and starts its load on the UI thread; the
 * load result comes back on the same JSCall as an adloaded or error event. interstitialShow hands
 * the stored listener the show call and then empties the slot, and interstitialRelease empties it
 * without showing. The slot is the only state shared across calls, so init has to run before show
 * for an ad to be displayed.
 */
package com.evdero.admob;

import androidx.appcompat.app.AppCompatActivity;

import com.evdero.baseutils.JSCall;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class GoogleInterstitialAds {

    /**
     * Holds the listener of the current load; null means no load has started, or the last one was
     * shown, released or failed. It is set before the ad arrives.
     */
    private static GoogleInterstitialListener loadedAd = null;

    /**
     * Loads and initializes a interstitial ad.
     *
     * @param jsCall             JSCall request.
     * @param appCompatActivity App compat Activity
     */
    public static void interstitialInit(JSCall jsCall, AppCompatActivity appCompatActivity) {

        // Missing Play services and an empty ad unit ID both end here with the same error reply,
        // and no load starts.
        if(
                GoogleApiAvailability.getInstance()
                        .isGooglePlayServicesAvailable(appCompatActivity) != ConnectionResult.SUCCESS ||
                jsCall.getString("adunitid", "").isEmpty()
        ){
            jsCall.done("event", "error", "result", false, "message", "this device does not have google play services avaliable");
        }
        else if (loadedAd == null) {
            String interid = jsCall.getString("adunitid", "");
            loadedAd = new GoogleInterstitialListener();
            // The reply to this call is sent later from the load callback, not here.
            loadedAd.load(jsCall, interid, appCompatActivity);
        } else {
            jsCall.done("result", true);
        }
    }

    /**
     * Shows a loaded interstitial.
     *
     * @param call JSCall object from JavaScript
     */
    public static void interstitialShow(JSCall call, AppCompatActivity appCompatActivity) {
        if (loadedAd != null) {
            // The listener keeps its own reference inside show, so clearing the slot below does
            // not stop the pending show.
            loadedAd.show(call, appCompatActivity);
        } else {
            call.done("result", false);
        }
        // Cleared whether or not an ad was shown, so the next show without a new init answers
        // false and the next init starts a fresh load.
        loadedAd = null;
    }

    /**
     * Releases a interstitial added by {@code interstitialInit(jsCall)}
     *
     * @param call JSCall from JavaScript
     */
    public static void interstitialRelease(JSCall call) {
        // Only the reference is dropped; a load still pending on the old listener can still answer
        // its init call.
        loadedAd = null;
        call.done("result", true);
    }

    /**
     * Listener class
     */
    public static class GoogleInterstitialListener {

        /**
         * Null until onAdLoaded runs, and cleared after each show attempt.
         */
        InterstitialAd ad;

        /**
         * Shows an interstitial. Has to be loaded first
         *
         * @param jsCall JSCall object from JavaScript
         */
        public void show(JSCall jsCall, AppCompatActivity appCompatActivity) {

            // Play services are checked again at show time, on the UI thread.
            appCompatActivity.runOnUiThread(() -> {
                if(
                        GoogleApiAvailability.getInstance()
                                .isGooglePlayServicesAvailable(appCompatActivity) != ConnectionResult.SUCCESS
                ) {
                    jsCall.done("event", "error", "result", false, "message", "this device does not have google play services availiable");
                }
                else{
                    if(ad != null){
                        ad.show(appCompatActivity);
                        // True is reported as soon as show is called, not when the ad closes.
                        jsCall.done("event", "interstitialShow", "result", true);
                    } else {
                        jsCall.done("event", "interstitialShow", "result", false);
                    }
                }
                // Cleared on every branch, so one listener shows at most one ad.
                ad = null;
            });


        }

        /**
         * Creates an interstitial and loads it
         *
         * @param jsCall       JSCall from JavaScript
         * @param adUnitId     ID of the Ad
         */
        public void load(JSCall jsCall, String adUnitId, AppCompatActivity appCompatActivity) {
            appCompatActivity.runOnUiThread(() -> {
                InterstitialAd.load(appCompatActivity, adUnitId, new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {

                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        super.onAdLoaded(interstitialAd);
                        jsCall.done("event", "adloaded", "result", true);
                        // The ad is kept in this listener, which the static slot already points
                        // to.
                        ad = interstitialAd;
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        super.onAdFailedToLoad(loadAdError);
                        int errorcode= loadAdError.getCode();
                        if(jsCall != null) {
                            // Maps the load error code to an event name: ERROR_CODE_NO_FILL, for
                            // instance, sends event nofill with result false; any code not listed
                            // falls to the default and sends event error with the code appended to
                            // the message.
                            switch (errorcode) {
                                case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                                    jsCall.done("event", "internalerror", "result", false, "message", "Something happened internally; for instance, an invalid response was received from the ad server");
                                    break;
                                case AdRequest.ERROR_CODE_INVALID_REQUEST:
                                    jsCall.done("event", "invalidrequest", "result", false, "message", "The ad request was invalid; for instance, the ad unit ID was incorrect");
                                    break;
                                case AdRequest.ERROR_CODE_NETWORK_ERROR:
                                    jsCall.done("event", "networkerror", "result", false, "message", "The ad request was unsuccessful due to network connectivity");
                                    break;
                                case AdRequest.ERROR_CODE_NO_FILL:
                                    jsCall.done("event", "nofill", "result", false, "message", "The ad request was successful, but no ad was returned due to lack of ad inventory");
                                    break;
                                case AdRequest.ERROR_CODE_APP_ID_MISSING:
                                    jsCall.done("event", "appidmissing", "result", false, "message", "The ad request was not made due to a missing app ID");
                                    break;
                                case AdRequest.ERROR_CODE_MEDIATION_NO_FILL:
                                    jsCall.done("event", "mediationnofill", "result", false, "message", "The mediation adapter did not fill the ad request");
                                    break;
                                default:
                                    jsCall.done("event", "error", "result", false, "message", "ad failed to load with no specific error. Errorcode: " + errorcode);
                                    break;
                            }
                        }
                        // Clearing the static slot lets the next init try a new load. A newer
                        // listener that has already replaced it stays.
                        if (loadedAd == GoogleInterstitialListener.this) loadedAd = null;
                    }
                });
            });

        }

    }
}
