/*
 * Submits scores and opens leaderboard screens through the shared Google Play client; both do
 * nothing, and never call done, unless the client is connected.
 */
package com.evdero.stackthree;

import android.app.Activity;

import com.google.android.gms.games.Games;

import com.evdero.baseutils.JSCall;

public class GooglePlayGameServices {
    static private  int requestCtr = 0;

    public static void submitScore(JSCall jsCall) {
        if(GooglePlay.avaliable()) {
            String leaderboardID = jsCall.getString("leaderboardid", "");
            int score = jsCall.getInt("score", 0);

           Games.Leaderboards.submitScore(GooglePlay.getClient(), leaderboardID,score);
        }
    }

    public static void showLeaderboard(JSCall jsCall, Activity activity) {
        if(GooglePlay.avaliable()) {
            String leaderboardID = jsCall.getString("leaderboardid", "");
            // Each launch takes a new request code from requestCtr; the result is not handled
            // here.
            activity.startActivityForResult(Games.Leaderboards.getLeaderboardIntent(GooglePlay.getClient(), leaderboardID), requestCtr++ );
        }
    }

}
