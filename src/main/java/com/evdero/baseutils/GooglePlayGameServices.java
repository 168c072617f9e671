/*
 * Submits scores and opens leaderboards through the shared GooglePlay connection, and does nothing
 * when that connection is not up.
 */
package com.evdero.baseutils;

import android.app.Activity;

import com.google.android.gms.games.Games;

public class GooglePlayGameServices {
    /**
     * Starts at 0 and grows on each leaderboard launch, so each launch gets its own request code.
     */
    private static int requestCtr;

    public static void submitScore(JSCall call) {
        if (GooglePlay.avaliable()) {
            // get parameters
            String leaderboardId = call.getString("leaderboardid", "");
            // A missing score defaults to 0.
            long score = call.getLong("score", 0);

            // let's submit the score
            Games.Leaderboards.submitScore(GooglePlay.getClient(), leaderboardId, score);
        }
    }

    public static void showLeaderboard(JSCall call, Activity activity) {
        if (GooglePlay.avaliable()) {
            // get parameters
            String leaderboardId = call.getString("leaderboardid", "");

            // let's launch it
            activity.startActivityForResult(Games.Leaderboards.getLeaderboardIntent(GooglePlay.getClient(), leaderboardId), requestCtr++);
        }
    }
}
