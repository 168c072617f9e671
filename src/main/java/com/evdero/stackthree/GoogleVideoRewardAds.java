/*
 * Loads and shows one rewarded video ad and reports its lifecycle to JavaScript callbacks.
 * rewardVideoInit builds a GoogleAdsListener, stores it in a static field in place of any earlier
 * one, and loads the ad on the UI thread. Load success or failure, the ad opening, and failures to
 * show are all reported on the JSCall given to init. rewardVideoShow must come after init: it
 * attaches its own JSCall as the result callback and shows the ad on the UI thread, and that
 * JSCall gets the final outcome when the ad closes.
 */
package com.evdero.stackthree;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.util.HashMap;

import com.evdero.baseutils.JSCall;

public class GoogleVideoRewardAds {

    /**
     * The only listener; each init replaces it, so a show always uses the ad unit from the latest
     * init.
     */
    private static GoogleAdsListener rewardVideo;

    private static class GoogleAdsListener {
        private final RewardedAd rewardedAd;
        private final JSCall rewardVideosCallback;
        private final Activity activity;
        /**
         * Set by rewardVideoShow before show runs; it receives only the closing outcome or the
         * not-loaded error.
         */
        JSCall rewardResultCallback;
        /**
         * Whether a reward was earned during the current showing; reset on open and read on close.
         */
        Boolean result = false;

        GoogleAdsListener(Activity activity, String adUnitId, JSCall videoRewardCallback) {
            this.activity = activity;
            rewardVideosCallback = videoRewardCallback;
            rewardedAd = new RewardedAd(
                activity, adUnitId
            );
        }

        /**
         * Maps the ad error code to an event name on the init callback, always with result false.
         * For example, code 3 gives event "nofill", and an unlisted code gives "error" with the
         * code in the message. Used for load failures.
         */
        public void reportError(AdError loadAdError) {

                Log.i("Wrapper", "Reward based video ad failed to load.");
                int errorCode = loadAdError.getCode();
                // Locking on the callback keeps done calls from separate ad callbacks on this
                // JSCall from running at the same time.
                synchronized (rewardVideosCallback) {
                  // ad request error codes
                  switch (errorCode) {
                    case 9:
                        rewardVideosCallback.done("event", "mediationnofill", "result", false, "message", "The mediation adapter did not fill the ad request");
                        break;
                    case 8:
                        rewardVideosCallback.done("event", "appidmissing", "result", false, "message", "The ad request was not made due to a missing app ID");
                        break;
                    case 0:
                        rewardVideosCallback.done("event", "internalerror", "result", false, "message", "Something happened internally; for instance, an invalid response was received from the ad server");
                        break;
                    case 1:
                        rewardVideosCallback.done("event", "invalidrequest", "result", false, "message", "The ad request was invalid; for instance, the ad unit ID was incorrect");
                        break;
                    case 2:
                        rewardVideosCallback.done("event", "networkerror", "result", false, "message", "The ad request was unsuccessful due to network connectivity");
                        break;
                    case 3:
                        rewardVideosCallback.done("event", "nofill", "result", false, "message", "The ad request was successful, but no ad was returned due to lack of ad inventory");
                        break;
                    default:
                        rewardVideosCallback.done("event", "error", "result", false, "message", "ad failed to load with no specific error. Errorcode: " + errorCode);
                }

                
                }
            }

        public void load() {
            RewardedAdLoadCallback adLoadCallback = new RewardedAdLoadCallback() {
                @Override
                public void onRewardedAdLoaded() {
                    // Ad successfully loaded.
                    Log.i("Wrapper", "Reward based video ad is received.");
                    synchronized (rewardVideosCallback) {
                        rewardVideosCallback.done("event", "adloaded", "result", true);
                    }
                }

                @Override
                public void onRewardedAdFailedToLoad(LoadAdError adError) {
                    // Ad failed to load.
                    reportError(adError);
                }
            };

            // Loading is asynchronous; the outcome arrives on adLoadCallback.
            rewardedAd.loadAd(new PublisherAdRequest.Builder().build(), adLoadCallback);
        }

        public void show() {

            // Only a loaded ad can be shown; otherwise the show callback gets an error at once.
            if (rewardedAd.isLoaded()) {
                RewardedAdCallback callback = new RewardedAdCallback() {
                    // Keeps the item from onUserEarnedReward so the close handler can report its
                    // type and amount.
                    private RewardItem rewardItem;

                    @Override
                    public void onRewardedAdOpened() {
                        Log.i("Wrapper", "Opened reward based video ad.");
                        result = false;
                        synchronized (rewardVideosCallback) {
                            rewardVideosCallback.done("event", "adopened", "result", true);
                        }
                    }

                    @Override
                    public void onRewardedAdClosed() {
                        // Ad is closed.
                        Log.i("Wrapper", "Reward based video ad is closed.");
                        synchronized (rewardResultCallback) {
                            // True only if onUserEarnedReward ran after the last open. A reward
                            // earned before close gives adcompleted with its type and amount;
                            // otherwise the reply is adclosed with result false.
                            if (result == true) {
                                
                            HashMap<String, Object> map = new  HashMap<String, Object>();


                                map.put("event", "adcompleted");
                                map.put("result", true);

                                if(rewardItem != null) {
                                    map.put("type",  rewardItem.getType());
                                    map.put("amount", rewardItem.getAmount());
                                }

                                rewardResultCallback.done(map);
                            } else {
                                rewardResultCallback.done("event", "adclosed", "result", false);
                            }

                        }
                    }

                    @Override
                    public void onUserEarnedReward(RewardItem reward) {
                        // User earned reward.
                        Log.e("Wrapper", "Reward received with currency: " + reward.getType() + ", amount " + reward.getAmount() + ".");
                        result = true;
                        this.rewardItem = reward;
                    }

                    @Override
                    public void onRewardedAdFailedToShow(AdError adError) {
                        // Ad failed to display; show errors have codes of their own.
                        synchronized (rewardVideosCallback) {
                            rewardVideosCallback.done("event", "error", "result", false, "message", "ad failed to show. Errorcode: " + adError.getCode());
                        }
                    }
                };

                rewardedAd.show(activity, callback);
            } else {
                rewardResultCallback.done("event", "error", "result", false, "message", "The rewarded ad wasn't loaded yet.");
                Log.d("TAG", "The rewarded ad wasn't loaded yet.");
            }
        }    
    }

    
    public static void rewardVideoInit(final JSCall jsCall, final Activity activity) {
        final String adUnitID = jsCall.getString("adunitid", "");

        final GoogleAdsListener finalRewardVideo = new GoogleAdsListener(activity, adUnitID, jsCall);
        // Stored before loading starts, so a show can run while the load is still pending and then
        // gets the not-loaded error.
        rewardVideo = finalRewardVideo;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finalRewardVideo.load();
            }
        });
    }


    public static void rewardVideoShow(final JSCall jsCall, final Activity activity) {

        final String adUnitID = jsCall.getString("adunitid", "");

        // Without a prior init there is nothing to show; the ad unit id is read only to name it in
        // this error.
        if(rewardVideo == null) {
            Log.e("Wrapper", "Uninitialized interstitial with id: " + adUnitID);
            jsCall.done("event", "error", "result", false, "message", "Uninitialized interstitial with id: " + adUnitID);
            return;
        }

        // Must be set before show runs, because both the close handler and the not-loaded branch
        // reply on it.
        rewardVideo.rewardResultCallback = jsCall;
        final GoogleAdsListener finalRewardVideo = rewardVideo;
        
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finalRewardVideo.show();
            }
        });
    }
}
