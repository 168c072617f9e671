/*
 * Configures the Google Mobile Ads SDK with fixed test device ids and reads the device's
 * advertising id, answering each through its JSCall.
 */
package com.evdero.stackthree;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.Arrays;

import com.evdero.baseutils.JSCall;

public class GoogleAdsConfiguration {
    public static void configure(JSCall call, Activity owner){
        String appId = call.getString("appid", "");
        // An empty or missing appid skips setup and sends no reply.
        if( appId.length() > 0){
            RequestConfiguration.Builder builder = new RequestConfiguration.Builder();
            builder.setTestDeviceIds(Arrays.asList(
                    "62553D5D5A1D34263EAA749C2113520A",
                    "68F840DE0B225F26ADBD885EE108BD48",
                    "F49048B19759CAC9A1CEB41886B219AB"));

            MobileAds.setRequestConfiguration( builder.build());
            MobileAds.initialize( owner);
            call.done( "result", true);
        }
    }

    public static void getIDFA(JSCall call, Activity owner){
        String googlePlayIdentifier = "";
        try {
            // The client call blocks and throws if made on the main thread; any failure is caught
            // and logged, leaving the empty string.
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(owner);
            if (adInfo != null) {
                googlePlayIdentifier = adInfo.getId();
            }
        } catch (Exception e) {
            Log.e("Wrapper", "Could not get Google Play Identifier for Advertisement: " + e.toString());
        }
        // getId may return null, which is also sent as the empty string.
        if( googlePlayIdentifier == null) googlePlayIdentifier = "";

        call.done( "result", googlePlayIdentifier);
    }
}
