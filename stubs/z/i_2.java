/*
 * Stand-in for the sign-in service's credential manager; the service itself is not rebuilt here.
 * It answers on the given executor after the account picker's delay: a custom credential whose ID
 * token is built from the request, a0.g_2 when the CancellationSignal is cancelled first, and
 * a0.n_2 when it has no account, and a plain a0.i_2 when the device has no credential provider.
 * The static settings choose what a run gets.
 */
package z;

import a0.g_2;
import a0.n_2;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;

import i4.b_2;
import i4.c_2;

import java.util.concurrent.Executor;

public final class i_2 {
    public static final String ID_TOKEN_TYPE =
            "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL";
    public static final long PICKER_DELAY_MS = 500;
    /** The account the picker offers; null when the device has none. */
    public static String account = "player@example.com";
    /** The type of the credential answered. */
    public static String credentialType = ID_TOKEN_TYPE;
    /** Whether the device lacks a credential provider. */
    public static boolean providerMissing;
    private static final Handler PICKER = new Handler(Looper.getMainLooper());

    private i_2() {}

    public static i_2 a(Context context) {
        return new i_2();
    }

    public void b(Activity activity, j0_2 request, CancellationSignal signal, Executor executor,
            j_2<k0_2, a0.i_2> callback) {
        Runnable answer = () -> {
            if (signal.isCanceled()) return;
            if (providerMissing) {
                executor.execute(() -> callback.onError(new a0.i_2("no credential provider")));
                return;
            }
            String chosen = account;
            if (chosen == null || request.options.isEmpty()) {
                executor.execute(() -> callback.onError(new n_2("no account to offer")));
                return;
            }
            b_2 option = request.options.get(0);
            Bundle data = new Bundle();
            data.putString(c_2.ID_TOKEN, "id-token." + option.b() + "." + chosen);
            executor.execute(() -> callback.onResult(new k0_2(new i0_2(credentialType, data))));
        };
        signal.setOnCancelListener(() -> {
            PICKER.removeCallbacks(answer);
            executor.execute(() -> callback.onError(new g_2("cancelled")));
        });
        PICKER.postDelayed(answer, PICKER_DELAY_MS);
    }
}
