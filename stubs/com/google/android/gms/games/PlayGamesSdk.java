/* Stand-in for the games service's one-time start; the games service is not rebuilt here. */
package com.google.android.gms.games;

import android.content.Context;

public final class PlayGamesSdk {
    static boolean initialized;

    private PlayGamesSdk() {}

    public static void initialize(Context context) {
        initialized = true;
    }
}
