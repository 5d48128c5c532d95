package com.garrelia.account;

import android.content.Context;
import android.credentials.Credential;
import android.credentials.CredentialManager;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.OutcomeReceiver;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the device's credential service, which is silent under Robolectric. After the
 * account picker's delay it answers an ID token built from the request's client id and the
 * account; no account gives no credential, a missing provider an unknown error, and a cancelled
 * signal a cancellation. The static settings choose what a run gets.
 */
@Implements(CredentialManager.class)
public class ShadowCredentialService {
    public static final long PICKER_DELAY_MS = 500;
    /** The account the picker offers; null when the device has none. */
    public static String account = "player@example.com";
    /** The type of the credential answered. */
    public static String credentialType = GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL;
    /** Whether the device lacks a credential provider. */
    public static boolean providerMissing;

    @Implementation
    protected void getCredential(Context context, GetCredentialRequest request,
            CancellationSignal signal, Executor executor,
            OutcomeReceiver<GetCredentialResponse, GetCredentialException> callback) {
        Handler picker = new Handler(Looper.getMainLooper());
        Runnable answer = () -> {
            if (providerMissing || account == null) {
                GetCredentialException error = new GetCredentialException(providerMissing
                        ? GetCredentialException.TYPE_UNKNOWN
                        : GetCredentialException.TYPE_NO_CREDENTIAL, "no credential");
                executor.execute(() -> callback.onError(error));
                return;
            }
            String client = GetSignInWithGoogleOption.createFrom(request.getCredentialOptions()
                    .get(0).getCredentialRetrievalData()).getServerClientId();
            Bundle data = new GoogleIdTokenCredential(account, "id-token." + client + "." + account,
                    null, null, null, null, null).getData();
            executor.execute(() -> callback.onResult(
                    new GetCredentialResponse(new Credential(credentialType, data))));
        };
        signal.setOnCancelListener(() -> {
            picker.removeCallbacks(answer);
            executor.execute(() -> callback.onError(new GetCredentialException(
                    GetCredentialException.TYPE_USER_CANCELED, "cancelled")));
        });
        picker.postDelayed(answer, PICKER_DELAY_MS);
    }
}
