/*
 * Loads and shows Google rewarded video ads for JavaScript calls. rewardVideoInit creates a fresh
 * GoogleAdsListener, stores it in the static rewardVideo field and starts a load on the UI thread;
 * the load callback keeps the ad in a static field of the listener class and answers the init call
 * with adloaded or a mapped error. rewardVideoShow runs the current listener's show on the UI
 * thread, and the show call is answered after the ad is dismissed, with the reward type and amount
 * if one was earned, or as skipped. The loaded ad and the earned reward are static, so every
 * listener instance shares them.
 */
package com.evdero.admob;

import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.evdero.baseutils.JSCall;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.util.HashMap;

/**
 * Adds a video rewarded ad to mp.frvr apps
 */
public class GoogleVideoRewardAds {

    private static final String TAG = "FRVR-Admob";
    /**
     * The listener from the latest init; each init replaces it. It is null only before the first
     * init.
     */
    private static GoogleAdsListener rewardVideo = null;


    /**
     * Loads and initializes a video ad.
     *
     * @param jsCall       JSCall request.
     * @param appCompatActivity App compact Activity
     */
    public static void rewardVideoInit(JSCall jsCall, AppCompatActivity appCompatActivity) {
        String rewardedvideoid = jsCall.getString("adunitid", "");
        // A new listener is made on every init, even while a load is pending; an ad already loaded
        // stays usable because it is held in a static field, not in the listener.
        rewardVideo = new GoogleAdsListener(appCompatActivity);
        // Local copy so the posted task uses this call's listener even if a later init replaces
        // the static field first.
        GoogleAdsListener listener = rewardVideo;
        appCompatActivity.runOnUiThread(() -> listener.load(appCompatActivity, rewardedvideoid, jsCall));
    }

    /**
     * Shows a loaded video if the video was initialized before.
     *
     * @param call JSCall object from JavaScript
     */
    public static void rewardVideoShow(JSCall call, AppCompatActivity appCompatActivity) {

        // Read only for the error message below.
        String rewardedvideoid = call.getString("adunitid", "");
        GoogleAdsListener listener = rewardVideo;

        // Null only when no init has run; a listener whose load has not finished still goes to
        // show, which then reports the ad as not loaded.
        if (listener != null) {
            appCompatActivity.runOnUiThread(() -> listener.show(call));
        } else {
            Log.e(TAG, "Uninitialized interstitial with id: " + rewardedvideoid);
            call.done("event", "error", "result", false, "message", "Uninitialized interstitial with id: " + rewardedvideoid);
        }
    }

    /**
     * Listener class that holds the Google Ad
     */
    private static class GoogleAdsListener {

        /**
         * Static, so it is shared by all listeners: set by the reward callback during show, then
         * read and cleared when the ad is dismissed.
         */
        private static RewardItem earnedRewardItem;
        private final AppCompatActivity activity;
        /**
         * Set to true when a reward is earned and to false when showing fails; the dismiss handler
         * reports it as the result.
         */
        Boolean result = false;

        /**
         * Constructor
         *
         * @param activity mp.frvr activity for launching ads
         */
        GoogleAdsListener(AppCompatActivity activity) {
            this.activity = activity;
        }

        /**
         * Static ad reference
         */
        private static RewardedAd loadedRewardedAd;

        /**
         * Reports an error
         *
         * @param jsCall  JSCall reference
         * @param loadAdError error description
         */
        public void reportError(JSCall jsCall, AdError loadAdError) {

                // Example: a load that fails with ERROR_CODE_NETWORK_ERROR sends event
                // networkerror with result false; codes not listed go to the default branch with
                // the code in the message.
                Log.i(TAG, "Reward based video ad failed to load.");
                int errorcode = loadAdError.getCode();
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

        /**
         * Loads a rewarded ad
         *
         * @param activity         App compact activity
         * @param adUnitId         ID of the Ad
         * @param jsCall           JSCall from JavaScript
         */
        public void load(AppCompatActivity activity, String adUnitId, JSCall jsCall) {

            // Both branches answer the init call's JSCall; only success touches shared state.
            RewardedAdLoadCallback adLoadCallback = new RewardedAdLoadCallback() {
                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    super.onAdFailedToLoad(loadAdError);
                    reportError(jsCall, loadAdError);
                }

                @Override
                public void onAdLoaded(RewardedAd ad) {
                    super.onAdLoaded(ad);
                    // Stored in the static field, so the show of whichever listener is current can
                    // use it.
                    loadedRewardedAd = ad;
                    Log.i(TAG, "Reward based video ad is received.");
                    if(jsCall != null) {
                        jsCall.done("event", "adloaded", "result", true);
                    }
                }

            };

            // Runs on the UI thread, posted there by rewardVideoInit.
            RewardedAd.load(activity, adUnitId,
                    new AdRequest.Builder().build(), adLoadCallback);
        }

        /**
         * Shows a loaded rewarded ad.
         *
         * @param call JSCall object from JavaScript
         */
        public void show(JSCall call) {
            // No ad yet, whether the load is still pending or has failed, leads to the error reply
            // below.
            if (loadedRewardedAd != null) {

                // Set before show so dismissal and show failures are reported on the show call
                // rather than the init call.
                loadedRewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {

                    @Override
                    public void onAdDismissedFullScreenContent() {
                        super.onAdDismissedFullScreenContent();

                        Log.i(TAG, "Reward based video ad is closed.");
                        // A rewarded ad shows once; the next show needs a new load.
                        loadedRewardedAd = null;
                        if(call != null) {
                            HashMap<String, Object> data = new HashMap<>();
                            // The event is first set to adcompleted and is overwritten below when
                            // no reward came in.
                            data.put("result", result);
                            data.put("event", "adcompleted");
                            // Example: the reward callback fired, so result is true and
                            // earnedRewardItem is set, and the reply is event adcompleted with
                            // result true, type and amount; an ad closed before the reward gives
                            // event skipped with result false.
                            if (result == true && earnedRewardItem != null) {
                                data.put("type", earnedRewardItem.getType());
                                data.put("amount", earnedRewardItem.getAmount());
                                earnedRewardItem = null;
                            } else {
                                data.put("event", "skipped");
                            }
                            call.done(data);
                        }
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        super.onAdFailedToShowFullScreenContent(adError);
                        result = false;
                        // Show errors have codes of their own; the load-error names don't fit them.
                        call.done("event", "error", "result", false, "message", "ad failed to show. Errorcode: " + adError.getCode());
                    }
                });
                // The ad reference is cleared when a reward is earned or the ad is dismissed.
                loadedRewardedAd.show(activity,
                        rewardItem -> {
                            // Runs when the user earns the reward, before dismissal; the values
                            // stored here are read by the dismiss handler.
                            loadedRewardedAd = null;
                            // Handle the reward.
                            Log.e(TAG, "Reward received with currency: " + rewardItem.getType() + ", amount " + rewardItem.getAmount() + ".");
                            result = true;
                            earnedRewardItem = rewardItem;
                        });
            } else {
                call.done("event", "error", "result", false, "message", "The rewarded ad wasn't loaded yet.");
                Log.d("TAG", "The rewarded ad wasn't loaded yet.");
            }
        }
    }
}
