/*
 * Connects the app to Google Play game services and reports the connection state back through a
 * JSCall. initialize creates one GoogleClient, keeps it in a static field for the whole process
 * and starts connecting. It answers "connecting" at once, and onConnected later sends "connected"
 * on the same JSCall, so that callback can fire twice. Other classes reach the service through
 * avaliable and getClient, which both need initialize to have run and the connection to be
 * complete. Sign-in problems are resolved through an activity, and the host activity must pass
 * that activity's result to onActivityResult.
 */
package com.evdero.stackthree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;

import com.evdero.baseutils.JSCall;

public class GooglePlay {

    /**
     * Request code for the sign-in resolution activity; onActivityResult forwards only results
     * that carry this code and ignores all others.
     */
    private static int requestCodeSignIn = 2124;
    /**
     * The one shared client, created by the first successful initialize and never replaced; it
     * stays null if Play services were unavailable.
     */
    private static GoogleClient client;

    public static void initialize(JSCall jsCall, Activity activity) {
        // When Play services are missing or unusable, no client is created, so later calls see a
        // null client and avaliable reports false.
        if(GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS) {
            if(client == null) {
                client = new GoogleClient(jsCall, activity);
                client.client.connect();
                jsCall.done("result", "connecting");
            } else {
                // A second call does not reconnect or take the new activity or JSCall; callbacks
                // keep going to the first ones.
                jsCall.done("result", "alreadyinitialized");
            }
        } else {
            jsCall.done("result", "notavaliable");
        }
    }

    public static boolean avaliable() {
        if(client == null) {
            Log.e("Wrapper", "Please ensure you call Host.GooglePlay.Initialize() before you call any Google Play related methods.");
            return false;
        }
        // True only once the connection has completed; while connecting, or after a failure, it is
        // false even though initialize succeeded.
        return client.client != null && client.client.isConnected();
    }

    public static GoogleApiClient getClient() {
        // Callers get null rather than a client that isn't connected, so they must check the
        // result or call avaliable first.
        if(client == null || client.client == null || !client.client.isConnected()) return null;

        return client.client;
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Without this forwarding, the flag that guards sign-in resolution is never cleared and a
        // successful sign-in never triggers a reconnect.
        if(requestCode == requestCodeSignIn && client != null) {
            client.onActivityResult(requestCode, resultCode, data);
        }
    }

    public static void onStart() {
    }

    public static void onStop() {
    }



        /**
         * Receives connection events for the GoogleApiClient it builds and drives sign-in
         * resolution: it launches resolution activities and reconnects when they report success.
         */
        private static class GoogleClient  implements GoogleApiClient.ConnectionCallbacks,  GoogleApiClient.OnConnectionFailedListener {

        private GoogleApiClient client;
        private JSCall callback;
        private Activity activity;
        /**
         * Set while a resolution activity is pending so that repeated connection failures don't
         * launch a second one; cleared by onActivityResult or when resolution can't start.
         */
        private boolean resolvingConnectionFailure = false;

        public GoogleClient(JSCall callback, Activity activity) {
            this.callback = callback;
            this.activity = activity;

            // Building does not connect, so initialize calls connect right after construction.
            client = new GoogleApiClient.Builder(activity)
            .addConnectionCallbacks(this)
            .addOnConnectionFailedListener(this).addScope(Games.SCOPE_GAMES)
            .build();
        }

        @Override
        public void onConnected(Bundle connectionHint) {
            Log.i("Wrapper",  "GPS onConnected");
            this.callback.done("result", "connected");
        }


        @Override
        public void onConnectionSuspended(int cause) {
            Log.i("Wrapper",  "GPS onConnectionSuspended");
        }

        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            Log.i("Wrapper",  "GPS onActivityResult(" + requestCode + ", " + resultCode + ")");
            if (requestCode == requestCodeSignIn) {
                // Clearing the guard first lets a failure from the reconnect below start a new
                // resolution.
                resolvingConnectionFailure = false;
                if (resultCode == Activity.RESULT_OK) {
                    client.connect();
                } else {

                    Dialog error = null;

                    switch(resultCode) {
                    case GamesActivityResultCodes.RESULT_APP_MISCONFIGURED:
                        error = makeSimpleDialog(activity, activity.getString(R.string.app_misconfigured));
                        break;

                    case GamesActivityResultCodes.RESULT_SIGN_IN_FAILED:
                        error = makeSimpleDialog(activity, activity.getString(R.string.sign_in_failed));
                        break;

                    case GamesActivityResultCodes.RESULT_LICENSE_FAILED:
                        error = makeSimpleDialog(activity, activity.getString(R.string.license_failed));
                        break;

                    default:
                        // For any other result code, ask Play services for its current status and
                        // let it build a matching dialog; if it offers none, fall back to the
                        // sign-in-failed message.
                        int errorCode =GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);
                        error = GoogleApiAvailability.getInstance().getErrorDialog(activity, errorCode, requestCode, null);

                        if (error == null) {
                            // no built-in dialog: show the fallback error dialog
                            Log.e("Wrapper", "No standard error dialog available. Making fallback dialog.");
                            error = makeSimpleDialog(activity, activity.getString(R.string.sign_in_failed));
                        }
                    }
                    error.show();
                }
            }
        }


        @Override
        public void onConnectionFailed(ConnectionResult connectionResult) {
            
            Log.i("Wrapper", "GPS Failed: Result: " + connectionResult.hasResolution() + " - ...");
            // Failures that arrive while a resolution activity is showing are ignored; its outcome
            // comes through onActivityResult.
            if (resolvingConnectionFailure) {
                // already resolving
                return;
            }

                resolvingConnectionFailure = true;

                if(connectionResult.hasResolution()) {
                    try {
                        connectionResult.startResolutionForResult(activity, requestCodeSignIn);
                    } catch( IntentSender.SendIntentException e ) {
                        // The intent was canceled before it was sent.  Return to the default
                        // state and attempt to connect to get an updated ConnectionResult.
                        client.connect();
                        resolvingConnectionFailure = false;
                    }
                } else {
                    int errorCode = connectionResult.getErrorCode();
                    // No resolution is possible, so show the platform's dialog for this code, or a
                    // plain message when none exists, and clear the guard because nothing is
                    // pending.
                    Dialog errorDialog = GoogleApiAvailability.getInstance().getErrorDialog(activity, errorCode, requestCodeSignIn);
                    if (errorDialog != null) {
                        errorDialog.show();
                    } else {
                        makeSimpleDialog(activity, "Could not initialize google play game services").show();
                    }
                    resolvingConnectionFailure = false;
                }
        }

        static public Dialog makeSimpleDialog(Activity activity, String text) {
            return (new AlertDialog.Builder(activity)).setMessage(text)
               .setNeutralButton(android.R.string.ok, null).create();
        }

    }
}
