/*
 * Connects JS calls to Google Mobile Ads interstitials, keyed by the "adunitid" argument. A static
 * registry holds one Interstitial per id. Init creates an entry and starts loading. Show either
 * displays a loaded ad or starts a new load. Release detaches the listener and drops the entry. Ad
 * work is posted to the activity's UI thread under the ad's monitor, while registry lookups lock
 * the map itself. Each Interstitial sends its lifecycle events through the JSCall it was created
 * with. Replies to show go to the JSCall of that show call.
 */
package com.evdero.stackthree;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.HashMap;

import com.evdero.baseutils.JSCall;

public class GoogleInterstitialAds {

    /**
     * Static, so it is shared by every activity. An entry is added only when Play services are
     * available. A call without "adunitid" uses the empty-string key, so all such calls share one
     * entry.
     */
    private final static HashMap<String, Interstitial> interstitials = new HashMap<>();

    /**
     * Initialize a interstitial ad request
     *
     * @param activity    The activity that we should run on and get context from.
     * @param cachedJsCall    The js context that this call was generated from. Used to call back into js if needed.
     */
    public static void interstitialInit(final JSCall cachedJsCall, final Activity activity) {
        String adUnitId = cachedJsCall.getString("adunitid", "");

        synchronized (interstitials) {
            Interstitial interstitial = interstitials.get(adUnitId);

            // The constructor checks Play services itself and reports the error. This check only
            // decides whether the new object is kept.
            if (interstitial == null) {
                interstitial = new Interstitial(cachedJsCall, adUnitId, activity);
                // Without Play services the interstitial only reported its error; it is not kept.
                if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS)
                    interstitials.put(adUnitId, interstitial);
            } else {
                // A repeated init keeps the existing ad, and its events still go to the first
                // init's JSCall. This second caller only gets a result of true.
                Log.e("Wrapper", "Already initialized interstitial with id: " + adUnitId);
                cachedJsCall.done("event", "interstitialinit", "result", true, "message", "Already initialized interstitial with id: " + adUnitId);
            }
        }
    }


    /**
     * Show the interstitial on the current activity.
     *
     * @param cachedJsCall The js context that this call was generated from. Used to call back into js if needed.
     */
    public static void interstitialShow(final JSCall cachedJsCall) {
        final String adUnitId = cachedJsCall.getString("adunitid", "");

        synchronized (interstitials) {
            Interstitial interstitial = interstitials.get(adUnitId);

            if (interstitial != null) {
                // Show only posts work to the UI thread. The reply to JS arrives later from that
                // Runnable, after this lock is released.
                interstitial.show(cachedJsCall);
            } else {
                Log.e("Wrapper", "Unknown interstitial. id: " + adUnitId);
                // This also covers ids that were released, and ids whose init failed for lack of
                // Play services, because neither is in the map.
                cachedJsCall.done("event", "error", "message", "Unknown interstitial. id: " + adUnitId, "result", false);
            }
        }
    }


    public static void interstitialRelease(final JSCall cachedJsCall) {
        String adUnitId = cachedJsCall.getString("adunitid", "");

        synchronized (interstitials) {
            Interstitial interstitial = interstitials.get(adUnitId);

            // An unknown id is ignored silently, and no reply is sent to JS.
            if (interstitial != null) {
                interstitial.release();
                // Removal happens at once, while the listener is detached later on the UI thread.
                // A following init with the same id therefore builds a new Interstitial.
                interstitials.remove(adUnitId);
            }
        }
    }

    /**
     * Acts as its own AdListener, so load and display events from the SDK reach the JSCall
     * captured at construction.
     */
    public static class Interstitial extends AdListener {
        private final InterstitialAd ad;
        private final JSCall cachedJSCall;
        private final Activity activity;

        /**
         * Runs on the UI thread, inside Runnables that already hold the ad's monitor; the
         * reentrant lock makes the nested synchronized harmless. Only synchronous failures are
         * caught here. The load outcome itself arrives later through onAdLoaded or
         * onAdFailedToLoad.
         */
        void loadAd() {
            synchronized (ad) {
                AdRequest adRequest = new AdRequest.Builder().build();

                try {
                    ad.loadAd(adRequest);
                } catch (OutOfMemoryError memoryError) {
                    Log.e("Wrapper", "Not enough memory to load ad: " + memoryError.toString() + "\nStack Trace:");
                    for (StackTraceElement element : memoryError.getStackTrace()) {
                        Log.e("Wrapper", "\n> " + element.toString());
                    }
                    cachedJSCall.done("event", "error", "result", false, "message", "Not enough memory to load ad: " + memoryError.toString());

                } catch (IllegalStateException stateException) {
                    Log.e("Wrapper", "Illegal state when loading ad: " + stateException.toString() + "\nStack Trace:");
                    for (StackTraceElement element : stateException.getStackTrace()) {
                        Log.e("Wrapper", "\n> " + element.toString());
                    }
                    cachedJSCall.done("event", "error", "result", false, "message", "Illegal state when loading ad: " + stateException.toString());
                }
            }
        }

        public Interstitial(final JSCall cachedJSCall, final String adUnitId, final Activity activity) {
            this.cachedJSCall = cachedJSCall;
            this.activity = activity;

            // The ad object is created before the services check. When the check fails, it is
            // never given a unit id, a listener or a request.
            ad = new InterstitialAd(activity);

            int errorCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);
            if (errorCode != ConnectionResult.SUCCESS) {
                synchronized (cachedJSCall) {
                    cachedJSCall.done("event", "error", "result", false, "message", "this device does not have google play services avaliable");
                    return;
                }
            }

            // Init and load ad in activity thread
            final Interstitial self = this;
            // The unit id and listener are set before loadAd, so the first load's result is
            // delivered to this object.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    synchronized (ad) {
                        ad.setAdUnitId(adUnitId);
                        ad.setAdListener(self);

                        // Load the first ad right away
                        loadAd();

                        synchronized (cachedJSCall) {
                            // Return init success to the user. Meanwhile, the ad might still fail to load
                            cachedJSCall.done("event", "interstitialinit", "result", true, "message", "Ad init success. Loading Ad first ad");
                        }
                    }
                }
            });
        }

        /**
         * There are three outcomes. A loaded ad is shown with result true. An idle ad starts a new
         * load and returns false. An ad already loading just returns false. JS should call again
         * after the adloaded event.
         */
        public void show(final JSCall cachedJSCall) {
            // Show in UI thread
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    synchronized (ad) {
                        if (ad.isLoaded()) {
                            // Show
                            ad.show();

                            cachedJSCall.done("event", "interstitialShow", "result", true);
                        } else if (!ad.isLoading()) {
                            // Load ad
                            loadAd();

                            // The load started here reports through the listener to the init
                            // JSCall, not to this show call.
                            cachedJSCall.done("event", "interstitialShow", "result", false);
                        } else {
                            // The ad is still loading: nothing is shown yet
                            cachedJSCall.done("event", "interstitialShow", "result", false);
                        }
                    }
                }
            });
        }

        /**
         * Only the listener is cleared, so later SDK events are no longer forwarded to JS. Because
         * this runs asynchronously, an event already in flight can still arrive first.
         */
        public void release() {
            // Release all things related to the ad
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    synchronized (ad) {
                        ad.setAdListener(null);
                    }
                }
            });
        }

        @Override
        public void onAdClosed() {
            synchronized (cachedJSCall) {
                // No reload starts here; the next show call finds no loaded ad and starts one.
                cachedJSCall.done("event", "adclosed");
            }
        }

        @Override
        public void onAdFailedToLoad(LoadAdError adError) {
            // Each SDK error code becomes its own event name so JS can branch on it. The method
            // does not retry, so a new load depends on a later show call.
            int errorCode = adError.getCode();
            synchronized (cachedJSCall) {
                switch (errorCode) {
                    case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                        cachedJSCall.done("event", "internalerror", "result", false, "message", "Something happened internally; for instance, an invalid response was received from the ad server");
                        break;
                    case AdRequest.ERROR_CODE_INVALID_REQUEST:
                        cachedJSCall.done("event", "invalidrequest", "result", false, "message", "The ad request was invalid; for instance, the ad unit ID was incorrect");
                        break;
                    case AdRequest.ERROR_CODE_NETWORK_ERROR:
                        cachedJSCall.done("event", "networkerror", "result", false, "message", "The ad request was unsuccessful due to network connectivity");
                        break;
                    case AdRequest.ERROR_CODE_NO_FILL:
                        cachedJSCall.done("event", "nofill", "result", false, "message", "The ad request was successful, but no ad was returned due to lack of ad inventory");
                        break;
                    // These two codes are matched as bare literals next to the named AdRequest
                    // constants.
                    case 8: // APP_ID_MISSING
                        cachedJSCall.done("event", "appidmissing", "result", false, "message", "The ad request was not made due to a missing app ID");
                        break;
                    case 9: //MEDIATION_NO_FILL
                        cachedJSCall.done("event", "mediationnofill", "result", false, "message", "The mediation adapter did not fill the ad request");
                        break;
                    default:
                        // Any unmatched code is reported only through the message text, as a
                        // generic error event.
                        cachedJSCall.done("event", "error", "result", false, "message", "ad failed to load with no specific error. Errorcode: " + errorCode);
                        break;
                }
            }
        }

        @Override
        public void onAdLeftApplication() {
            synchronized (cachedJSCall) {
                // The event name differs from the SDK callback name, so JS must listen for
                // adleavingapplication.
                cachedJSCall.done("event", "adleavingapplication");
            }
        }

        @Override
        public void onAdLoaded() {
            synchronized (cachedJSCall) {
                // After this event a show call displays the ad and replies with result true.
                cachedJSCall.done("event", "adloaded", "result", true);
            }
        }


        /**
         * Opening is not forwarded, so JS learns of the display only from the show reply of true.
         */
        @Override
        public void onAdOpened() {

        }
    }
}
