/*
 * Bridges Unity to native sign-in for two providers, Play Games (0) and Google (1), and reports
 * each result back as JSON. Every public entry point posts its work to the main looper, and
 * provider callbacks are posted back there too, so the shared active request is read and changed
 * on one thread. Only one request can be active at a time. Each callback first checks that its
 * request is still the active one and drops stale results. finish() clears the active slot and
 * sends the reply unless the request was cancelled. A cancelled request therefore never gets a
 * reply.
 */
package com.garrelia.account;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.BaseBundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Keep;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.games.GamesSignInClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.PlayGamesSdk;
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

@Keep
public final class GSAccountBridge {
    /**
     * Records who asked and where to reply. cancellation is set only on the Google path, so that
     * cancel() can abort the pending credential call.
     */
    private static final class Request {
        final int provider;
        final String receiver;
        final String id;
        CancellationSignal cancellation;
        boolean cancelled;

        Request(int provider, String receiver, String id) {
            this.provider = provider;
            this.receiver = receiver;
            this.id = id;
        }
    }

    private static final int PLAY_GAMES = 0;
    private static final int GOOGLE = 1;
    private static final Handler MAIN =
            new Handler(Looper.getMainLooper());
    /**
     * Identity matters here: callbacks compare against this exact object, so a later request with
     * the same id does not accept an earlier request's result.
     */
    private static Request active;
    private static boolean gamesInitialized;

    private GSAccountBridge() {}

    /**
     * Matches on request id, so cancelling an id that is not active does nothing. On the Play
     * Games path there is no signal, and the flag is read at the next callback.
     */
    @Keep
    public static void cancel(final String id) {
        MAIN.post(() -> {
            Request request = active;
            if (request != null && request.id.equals(id)) {
                request.cancelled = true;
                CancellationSignal signal = request.cancellation;
                if (signal != null) signal.cancel();
            }
        });
    }

    /**
     * The first completion wins. Later calls for the same request return at the identity check,
     * which makes duplicate or late callbacks harmless.
     */
    private static void finish(Request request, String token, String error) {
        if (active != request) return;
        active = null;
        if (!request.cancelled) send(request, token, error);
    }

    /**
     * Also called from signIn as a gate. Play Games additionally needs the games APP_ID manifest
     * meta-data to be a number with no leading zero, so "123" passes and "0123" fails.
     * LinkageError is caught so that missing Play Services classes report false instead of
     * crashing.
     */
    @Keep
    public static boolean isAvailable(Activity activity, int provider) {
        if (activity == null || activity.isFinishing()
                || provider != GOOGLE && provider != PLAY_GAMES) return false;
        try {
            if (GoogleApiAvailability.getInstance()
                    .isGooglePlayServicesAvailable(activity)
                    != ConnectionResult.SUCCESS) return false;
            if (provider == GOOGLE) return true;
            BaseBundle data = activity.getPackageManager().getApplicationInfo(
                    activity.getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
            Object value = data == null ? null : data.get(
                    "com.google.android.gms.games.APP_ID");
            // The meta-data may hold a string resource id instead of the literal value, and this
            // resolves it.
            if (value instanceof Integer) {
                value = activity.getString((Integer) value);
            }
            return value instanceof String && ((String) value)
                    .matches("[1-9][0-9]*");
        } catch (Exception | LinkageError e) {
            return false;
        }
    }

    static Request activeRequest() {
        return active;
    }

    static void complete(Request request, String token, String error) {
        finish(request, token, error);
    }

    /**
     * Called only after the user is known to be signed in. The task's result string is sent as the
     * token.
     */
    private static void requestGamesCode(final GamesSignInClient client,
            final String webClientId, final Request request) {
        try {
            client.requestServerSideAccess(webClientId, false)
                    .addOnCompleteListener(task -> MAIN.post(() -> {
                        if (active != request) return;
                        if (task.isSuccessful()) finish(request, task.getResult(), "");
                        else finish(request, "",
                                task.isCanceled() ? "CANCELLED" : "NATIVE_START_FAILED");
                    }));
        } catch (Exception e) {
            finish(request, "", "NATIVE_START_FAILED");
        }
    }

    /**
     * Unity receives requestId, provider, token (null becomes "") and errorCode, which is "" on
     * success. JSON or messaging failures are swallowed, so the caller waits without a reply.
     */
    private static void send(Request request, String token, String error) {
        try {
            JSONObject response = new JSONObject();
            response.put("requestId", request.id);
            response.put("provider", request.provider);
            response.put("token", token == null ? "" : token);
            response.put("errorCode", error);
            UnityPlayer.UnitySendMessage(request.receiver,
                    "OnNativeCredential", response.toString());
        } catch (Exception ignored) {}
    }

    /**
     * Checks run in this order: BUSY is sent to the new caller without touching the active
     * request, then availability, then the client id suffix. For example,
     * "x.apps.googleusercontent.com" passes. The request becomes active before the provider
     * starts, so a synchronous throw still clears it through finish().
     */
    @Keep
    public static void signIn(final Activity activity, final int provider,
            final String webClientId, final String receiver, final String id) {
        MAIN.post(() -> {
            Request request = new Request(provider, receiver, id);
            if (active != null) {
                send(request, "", "BUSY");
                return;
            }
            if (!isAvailable(activity, provider)) {
                send(request, "", "SDK_UNAVAILABLE");
                return;
            }
            if (webClientId == null
                    || !webClientId.endsWith(".apps.googleusercontent.com")) {
                send(request, "", "NOT_CONFIGURED");
                return;
            }
            active = request;
            try {
                if (provider == GOOGLE) signInGoogle(activity, webClientId, request);
                else signInGames(activity, webClientId, request);
            } catch (Exception | LinkageError e) {
                finish(request, "", "NATIVE_START_FAILED");
            }
        });
    }

    private static void signInGames(Activity activity,
            String webClientId, Request request) {
        // PlayGamesSdk.initialize is called once per process, and the static flag skips it on later
        // sign-ins.
        if (!gamesInitialized) {
            PlayGamesSdk.initialize(activity.getApplicationContext());
            gamesInitialized = true;
        }
        GamesSignInClient client = PlayGames.getGamesSignInClient(activity);
        client.isAuthenticated().addOnCompleteListener(task -> MAIN.post(() -> {
            if (active != request) return;
            // Catches a cancel() that arrived while the check was pending. finish() clears the
            // slot but sends nothing.
            if (request.cancelled) {
                finish(request, "", "CANCELLED");
                return;
            }
            // An already signed-in player goes straight to the code request. Otherwise the
            // interactive signIn() runs first, and its result passes the same test.
            if (task.isSuccessful() && task.getResult() != null
                    && task.getResult().isAuthenticated()) {
                requestGamesCode(client, webClientId, request);
            } else {
                client.signIn().addOnCompleteListener(signIn -> MAIN.post(() -> {
                    if (active != request) return;
                    if (request.cancelled) finish(request, "", "CANCELLED");
                    else if (signIn.isSuccessful() && signIn.getResult() != null
                            && signIn.getResult().isAuthenticated()) {
                        requestGamesCode(client, webClientId, request);
                    } else {
                        finish(request, "", signIn.isCanceled()
                                ? "CANCELLED" : "NATIVE_START_FAILED");
                    }
                }));
            }
        }));
    }

    /**
     * The executor posts every credential callback to the main looper, and the CancellationSignal
     * stored on the request lets cancel() abort the pending call. onError maps a cancellation to
     * CANCELLED, no credential to NO_CREDENTIAL and anything else to NATIVE_START_FAILED. It
     * relies on finish() to drop stale requests.
     */
    private static void signInGoogle(Activity activity, String webClientId,
            Request request) {
        GetSignInWithGoogleOption option =
                new GetSignInWithGoogleOption.Builder(webClientId).build();
        GetCredentialRequest credentialRequest = new GetCredentialRequest.Builder()
                .addCredentialOption(option).build();
        request.cancellation = new CancellationSignal();
        CredentialManager.create(activity).getCredentialAsync(activity, credentialRequest,
                request.cancellation,
                runnable -> MAIN.post(runnable),
                new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                    @Override
                    public void onError(GetCredentialException error) {
                        String code = error instanceof GetCredentialCancellationException
                                ? "CANCELLED"
                                : error instanceof NoCredentialException
                                ? "NO_CREDENTIAL"
                                : "NATIVE_START_FAILED";
                        complete(request, "", code);
                    }

                    @Override
                    public void onResult(GetCredentialResponse result) {
                        if (activeRequest() != request) return;
                        try {
                            Credential credential = result.getCredential();
                            // Only a custom credential with the ID-token type string yields a
                            // token. Any other credential, or an exception while reading it, is
                            // reported as EMPTY_CREDENTIAL.
                            if (credential instanceof CustomCredential
                                    && GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
                                    .equals(credential.getType())) {
                                GoogleIdTokenCredential token =
                                        GoogleIdTokenCredential.createFrom(credential.getData());
                                complete(request, token.getIdToken(), "");
                            } else {
                                complete(request, "", "EMPTY_CREDENTIAL");
                            }
                        } catch (Exception e) {
                            complete(request, "", "EMPTY_CREDENTIAL");
                        }
                    }
                });
    }
}
