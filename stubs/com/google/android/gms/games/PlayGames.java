/* Stand-in for the games service's entry point, which hands out the sign-in client once started. */
package com.google.android.gms.games;

import android.app.Activity;

public final class PlayGames {
    private PlayGames() {}

    public static GamesSignInClient getGamesSignInClient(Activity activity) {
        if (!PlayGamesSdk.initialized) {
            throw new IllegalStateException("games service not started");
        }
        return new GamesSignInClient();
    }
}
