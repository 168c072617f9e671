package com.evdero.admob;

import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.evdero.baseutils.JSCall;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.Arrays;

/**
 * Configures Admob for a Game.
 */
public class GoogleAdsConfiguration{
    /**
     * Shared log tag; GoogleVideoRewardAds declares the same value, so both classes log under one
     * tag.
     */
    private static final String TAG = "FRVR-Admob";

    /**
     * JS Call for configuring Google Admob in mp.frvr apps
     * @param jsCall js call which defines settings for admob ads
     * @param appCompatActivity app compact activity, which is passed by the framework
     */
    public static void configure(JSCall jsCall, AppCompatActivity appCompatActivity){

        // An empty or absent "appid" skips both the test-device setup and SDK initialization, and
        // no done() is sent to the caller then.
        if(jsCall.getString("appid","").length() > 0) {
            // Register test devices, then initialize the Google Mobile Ads SDK.
            RequestConfiguration.Builder builder = new RequestConfiguration.Builder();
            builder.setTestDeviceIds(Arrays.asList(
                    "A3B14C004B0E8629FFF3B1C47E10653E",
                    "13D41F083089D091A31FCBFF18C41030",
                    "264FD6B9A85A4E05C4C1856FCBE82196"
            ));
            // The request configuration is set before initialize so the test device list applies
            // from the first request onward.
            MobileAds.setRequestConfiguration(builder.build());
            MobileAds.initialize(appCompatActivity);
            jsCall.done("result", true);
        }

    }


    /**
     * Gets the advertising identifier, or an empty string if it is unavailable.
     * @param jsCall JSCall from the javascript
     * @param appCompatActivity activity needed for the control flow
     */
    public static void getIDFA(JSCall jsCall, AppCompatActivity appCompatActivity){
        String idfa = "";

        try {
            // This call does blocking I/O and can throw, for example when Play Services is
            // missing; any exception leaves idfa empty.
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(appCompatActivity);
            if(adInfo != null) {
                idfa = adInfo.getId();
            }
        } catch (Exception e) {
            Log.e(TAG, "Could not get Google Play Identifier for Advertisement: " + e.toString());
        }

        // getId() can return null, and JavaScript always receives a string, never null.
        if(idfa == null) {
            idfa = "";
        }
        jsCall.done("result", idfa);
    }

}
