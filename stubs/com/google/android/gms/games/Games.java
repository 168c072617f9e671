// Stand-in for Google Play services, a sign-in service not rebuilt here (Play Games): logs submitted scores.
package com.google.android.gms.games;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

public class Games {
    public static final Scope SCOPE_GAMES = new Scope();

    public static class Leaderboards {
        public static final String ACTION_SHOW_LEADERBOARD = "com.google.android.gms.games.SHOW_LEADERBOARD";
        public static final String EXTRA_LEADERBOARD_ID = "leaderboardId";

        public static void submitScore(GoogleApiClient client, String leaderboardId, long score) {
            Log.i("GamesStandIn", "submitScore leaderboard=" + leaderboardId + " score=" + score);
        }

        /**
         * Unlike the Play Games intent for its leaderboard screen, this one starts nothing unless
         * some installed activity handles its action.
         */
        public static Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
            return new Intent(ACTION_SHOW_LEADERBOARD).putExtra(EXTRA_LEADERBOARD_ID, leaderboardId);
        }
    }
}
