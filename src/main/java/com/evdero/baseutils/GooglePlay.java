/*
 * Manages one shared Google Play Games connection for the JS side and for other helpers such as
 * GooglePlayGameServices. initialize checks that Play Services is present, builds the client once
 * and starts connecting. It answers "connecting" at once, then answers the same JSCall with
 * "connected" from onConnected. A failed connection with a resolution launches a sign-in UI tagged
 * with requestCodeSignIn. The host activity must route its results back through onActivityResult
 * so that a successful sign-in reconnects and a failed one shows an error dialog. avaliable and
 * getClient let other code act only while the client is connected.
 */
package com.evdero.baseutils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;

public class GooglePlay {
    private final static String TAG = "FRVR-GooglePlay-Handler";
    /**
     * Tags the sign-in resolution activity; onConnectionFailed starts it with this code, and both
     * onActivityResult methods ignore results that carry any other code.
     */
    private final static int    requestCodeSignIn = 2124;
    /**
     * Null until initialize succeeds on a device with Play Services; it is assigned only there and
     * never reset, so every later initialize answers "alreadyinitialized".
     */
    private static GoogleClient client;

    /**
     * Replies "notavaliable" without creating anything when Play Services is missing or out of
     * date, so later avaliable checks keep returning false.
     */
    public static void initialize(JSCall call, Activity activity) {
        // check for avaliability
        if(GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS) {
            // check for dupe
            if (client == null) {
                client = new GoogleClient(call, activity);
                client.client.connect();
                call.done("result", "connecting");
            } else {
                call.done("result", "alreadyinitialized");
            }
        } else {
            call.done("result", "notavaliable");
        }
    }

    /**
     * False both before initialize, when an error is also logged, and while the client is still
     * connecting or has disconnected.
     */
    public static boolean avaliable() {
        if (client == null) {
            Log.e(TAG, "Please ensure you call Host.GooglePlay.Initialize() before you call any Google Play related methods.");
            return false;
        } else if (client.client != null && client.client.isConnected()) {
            // we return success!
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns null unless connected, so callers should check avaliable first rather than pass the
     * result on unchecked.
     */
    public static GoogleApiClient getClient() {
        if (client != null && client.client != null && client.client.isConnected()) {
            return client.client;
        } else {
            return null;
        }
    }

    public static void onStart() {

    }

    public static void onStop() {

    }

    /**
     * The host activity must forward its results here; without this, a completed sign-in would
     * never trigger the reconnect.
     */
    public static void onActivityResult(int requestCode, int resultCode) {
        if (requestCode == requestCodeSignIn && client != null) {
            client.onActivityResult(requestCode, resultCode);
        }
    }

    /**
     * Acts as both the connection callback and the failure listener of its own GoogleApiClient,
     * and keeps the initializing JSCall so it can answer it once connected.
     */
    private static class GoogleClient implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
        private final Activity activity;
        private final JSCall call;
        // This is the helper object that connects to Google Play Games Services.
        private final GoogleApiClient client;
        /**
         * True while a resolution UI is in progress, so a repeated failure callback does not
         * launch a second sign-in screen; cleared by onActivityResult or by the failure paths
         * below.
         */
        private boolean resolvingConnectionFailure = false;

        public GoogleClient(JSCall call, Activity activity) {
            this.call = call;
            this.activity = activity;

            client = new GoogleApiClient.Builder(activity)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addScope(Games.SCOPE_GAMES)
                    .build();
        }

        @Override
        public void onConnected(Bundle connectionHint) {
            Log.i(TAG, "GPS onConnected");
            // This is a second reply on the same JSCall that initialize already answered with
            // "connecting".
            call.done("result", "connected");
        }

        @Override
        public void onConnectionSuspended(int cause) {
            Log.i(TAG, "GPS onConnectionSuspended");
        }

        public void onActivityResult(int requestCode, int responseCode) {
            Log.i(TAG, "GPS " + "onActivityResult(" + requestCode + ", " + responseCode + ")");
            if(requestCode == requestCodeSignIn) {
                // flag (resolvingConnectionFailure) to false...
                resolvingConnectionFailure = false;
                // RESULT_OK means the user finished signing in, so the connection is retried.
                if(responseCode == Activity.RESULT_OK) {
                    // ...and then connect.
                    client.connect();
                } else {
                    // ...or show error
                    Dialog dialog = null;
                    // Known Games result codes get a message from a string resource; any other
                    // code falls back to the Play Services error dialog.
                    switch(responseCode) {
                        case GamesActivityResultCodes.RESULT_LICENSE_FAILED:
                            dialog = makeSimpleDialog(activity, activity.getString(R.string.license_failed));
                            break;
                        case GamesActivityResultCodes.RESULT_APP_MISCONFIGURED:
                            dialog = makeSimpleDialog(activity, activity.getString(R.string.app_misconfigured));
                            break;
                        case GamesActivityResultCodes.RESULT_SIGN_IN_FAILED:
                            dialog = makeSimpleDialog(activity, activity.getString(R.string.sign_in_failed));
                            break;
                        default:
                            // Passes requestCode so that any result from that dialog comes back to
                            // this method, and falls back to a plain message when Play Services
                            // offers no dialog.
                            int errorCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);
                            dialog = GoogleApiAvailability.getInstance().getErrorDialog(activity, errorCode, requestCode, null);
                            if(dialog == null) {
                                // no built-in dialog: show the fallback error dialog
                                Log.e(TAG, "No standard error dialog available. Making fallback dialog.");
                                dialog = makeSimpleDialog(activity, activity.getString(R.string.sign_in_failed));
                            }
                            break;
                    }
                    // Every branch above leaves dialog non-null, so it is always shown.
                    dialog.show();
                }
            }
        }

        @Override
        public void onConnectionFailed(ConnectionResult connectionResult) {
            Log.i(TAG, "GPS Failed: Result: " + connectionResult.hasResolution() + " - " + "...");

            if(!resolvingConnectionFailure) {
                resolvingConnectionFailure = true;
                if(connectionResult.hasResolution()) {
                    try {
                        // The user's choice in this UI returns through onActivityResult with
                        // requestCodeSignIn.
                        connectionResult.startResolutionForResult(activity, requestCodeSignIn);
                    } catch(IntentSender.SendIntentException e) {
                        // we failed to present the UI
                        client.connect();
                        // Cleared after starting the reconnect, so a new failure from that attempt
                        // can be handled again.
                        resolvingConnectionFailure = false;
                    }
                } else {
                    Dialog dialog = null;
                    // With no resolution available, the Play Services dialog for the error code is
                    // shown, or a fixed message when none exists; the flag is then cleared, since
                    // no sign-in result is awaited.
                    int errorCode = connectionResult.getErrorCode();
                    dialog = GoogleApiAvailability.getInstance().getErrorDialog(activity, errorCode, requestCodeSignIn);
                    if(dialog != null)
                        dialog.show();
                    else
                        makeSimpleDialog(activity, "Could not initialize google play game services").show();
                    resolvingConnectionFailure = false;
                }
            }
        }

        /**
         * Builds, but does not show, a message dialog whose single OK button only dismisses it,
         * because it has no listener.
         */
        public static Dialog makeSimpleDialog(Activity activity, String text) {
            return (new AlertDialog.Builder(activity)).setMessage(text).setNeutralButton(android.R.string.ok, null).create();
        }
    }
}
