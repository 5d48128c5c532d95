/*
 * Stand-in for the games service's sign-in client. It answers through real Tasks: whether the
 * player is signed in, the interactive sign-in (which signs the player in, or is declined or
 * cancelled as the static setting says), and a server auth code built from the client id.
 */
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GamesSignInClient {
    public static final int SIGNS_IN = 0;
    public static final int DECLINES = 1;
    public static final int CANCELS = 2;
    /** Whether the player is signed in already. */
    public static boolean signedIn;
    /** What the interactive sign-in does. */
    public static int interactive = SIGNS_IN;

    GamesSignInClient() {}

    public Task<AuthenticationResult> isAuthenticated() {
        return Tasks.forResult(new AuthenticationResult(signedIn));
    }

    public Task<AuthenticationResult> signIn() {
        if (interactive == CANCELS) return Tasks.forCanceled();
        if (interactive == SIGNS_IN) signedIn = true;
        return Tasks.forResult(new AuthenticationResult(signedIn));
    }

    public Task<String> requestServerSideAccess(String serverClientId, boolean forceRefreshToken) {
        if (!signedIn) return Tasks.forException(new IllegalStateException("not signed in"));
        return Tasks.forResult("auth-code." + serverClientId);
    }
}
