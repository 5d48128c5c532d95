/*
 * Tests GSAccountBridge sign-in and availability under Robolectric. ShadowPlayServices supplies
 * the Play Services status, and ShadowCredentialService answers the Google ID-token request after
 * its picker delay. GamesSignInClient's static fields steer the Play Games path. Each reply the
 * bridge sends is read back from the Unity-tagged log as a JSON object carrying the request id,
 * provider, token and error code. The main looper must be idled before replies appear, and each
 * read clears the log so that the next check sees only new replies.
 */
package com.garrelia.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.games.GamesSignInClient;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPlayServices.class, ShadowCredentialService.class},
        instrumentedPackages = "com.google.android.gms.common.GooglePlayServicesUtilLight")
public class GSAccountBridgeTest {
    // The expected tokens embed this client id; the checks treat it as a configured id for both
    // providers.
    private static final String CLIENT = "web.apps.googleusercontent.com";
    private Activity activity;

    @Before
    public void setUp() {
        // The shadows and GamesSignInClient keep their settings in static fields, so each one is
        // put back to a device with Play Services, one Google account and a sign-in that succeeds.
        ShadowPlayServices.status = 0;
        ShadowCredentialService.account = "player@example.com";
        ShadowCredentialService.credentialType =
                GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL;
        ShadowCredentialService.providerMissing = false;
        GamesSignInClient.signedIn = false;
        GamesSignInClient.interactive = GamesSignInClient.SIGNS_IN;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    // One second is longer than the 500 ms picker delay in ShadowCredentialService, so delayed
    // credential answers are delivered before this returns.
    private static void run() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    // Every Unity-tagged log line must be a reply; the text after the first space is parsed as
    // JSON, and the log is cleared so a later call returns only newer replies.
    private static List<JSONObject> replies() throws Exception {
        List<JSONObject> replies = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            assertTrue(item.msg, item.msg.startsWith("Auth.OnNativeCredential "));
            replies.add(new JSONObject(item.msg.substring(item.msg.indexOf(' ') + 1)));
        }
        ShadowLog.clear();
        return replies;
    }

    private static void assertReply(JSONObject reply, String id, int provider, String token,
            String error) throws Exception {
        assertEquals(id, reply.getString("requestId"));
        assertEquals(provider, reply.getInt("provider"));
        assertEquals(token, reply.getString("token"));
        assertEquals(error, reply.getString("errorCode"));
    }

    // Sends request "r", drains the looper, requires exactly one reply and returns its error code,
    // where an empty code means success.
    private String signIn(int provider, String client) throws Exception {
        GSAccountBridge.signIn(activity, provider, client, "Auth", "r");
        run();
        List<JSONObject> replies = replies();
        assertEquals(1, replies.size());
        return replies.get(0).getString("errorCode");
    }

    // An Integer goes in as an int metadata value and anything else as a string, so both forms of
    // the games app id can be tested.
    private void setAppId(Object value) throws Exception {
        Bundle data = shadowOf(activity.getPackageManager())
                .getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData;
        if (value instanceof Integer) data.putInt("com.google.android.gms.games.APP_ID", (Integer) value);
        else data.putString("com.google.android.gms.games.APP_ID", (String) value);
    }

    @Test
    public void googleSignInRepliesWithTheIdToken() throws Exception {
        // The shadow builds the token as "id-token." + client id + "." + account, so this shows
        // the request carried CLIENT and the reply carries the token unchanged.
        GSAccountBridge.signIn(activity, 1, CLIENT, "Auth", "g1");
        run();
        assertReply(replies().get(0), "g1", 1, "id-token." + CLIENT + ".player@example.com", "");
    }

    @Test
    public void playGamesSignInRepliesWithTheServerAuthCode() throws Exception {
        GSAccountBridge.signIn(activity, 0, CLIENT, "Auth", "p1");
        run();
        assertReply(replies().get(0), "p1", 0, "auth-code." + CLIENT, "");
        // This second sign-in follows a successful one in the same test, and it still returns the
        // code even though the interactive step would now cancel; compare the CANCELLED result
        // when that step is reached first.
        GamesSignInClient.interactive = GamesSignInClient.CANCELS;
        GSAccountBridge.signIn(activity, 0, CLIENT, "Auth", "p2");
        run();
        assertReply(replies().get(0), "p2", 0, "auth-code." + CLIENT, "");
    }

    @Test
    public void cancelAbortsOnlyThePendingRequest() throws Exception {
        GSAccountBridge.signIn(activity, 1, CLIENT, "Auth", "g1");
        // idle() runs the posted work but not the 500 ms delayed answer, so the request is still
        // pending when cancel arrives.
        shadowOf(Looper.getMainLooper()).idle();
        // An id that matches no pending request leaves g1 to finish normally.
        GSAccountBridge.cancel("other");
        run();
        assertReply(replies().get(0), "g1", 1, "id-token." + CLIENT + ".player@example.com", "");
        GSAccountBridge.signIn(activity, 1, CLIENT, "Auth", "g2");
        shadowOf(Looper.getMainLooper()).idle();
        GSAccountBridge.cancel("g2");
        shadowOf(Looper.getMainLooper()).idle();
        // The shadow reports a user cancellation, yet a cancelled request produces no reply at
        // all.
        assertTrue(replies().isEmpty());
        // A new request succeeds instead of getting BUSY, so the cancelled one no longer holds the
        // pending slot.
        assertEquals("", signIn(1, CLIENT));

        GSAccountBridge.signIn(activity, 0, CLIENT, "Auth", "p1");
        // Cancelling before the looper has run anything also gives no reply and frees the slot.
        GSAccountBridge.cancel("p1");
        run();
        assertTrue(replies().isEmpty());
        assertEquals("", signIn(0, CLIENT));
    }

    @Test
    public void availabilityPerProvider() throws Exception {
        assertTrue(GSAccountBridge.isAvailable(activity, 1));
        assertTrue(GSAccountBridge.isAvailable(activity, 0));
        // Provider numbers other than 1 (Google) and 0 (Play Games) are unavailable, as is a null
        // activity.
        assertFalse(GSAccountBridge.isAvailable(activity, 2));
        assertFalse(GSAccountBridge.isAvailable(null, 1));
        // A non-zero Play Services status turns Play Games off.
        ShadowPlayServices.status = 9;
        assertFalse(GSAccountBridge.isAvailable(activity, 0));
        ShadowPlayServices.status = 0;
        // A finished activity makes Google unavailable too.
        activity.finish();
        assertFalse(GSAccountBridge.isAvailable(activity, 1));
    }

    @Test
    public void gamesAppIdMustBeANumberWithoutLeadingZero() throws Exception {
        setAppId("123");
        assertTrue(GSAccountBridge.isAvailable(activity, 0));
        // The id of the games_app_id string resource, stored as an int, is also accepted.
        setAppId(activity.getResources().getIdentifier("games_app_id", "string",
                activity.getPackageName()));
        assertTrue(GSAccountBridge.isAvailable(activity, 0));
        // A leading zero, an empty value or a non-digit each makes Play Games unavailable.
        for (String id : new String[] {"0123", "", "12a"}) {
            setAppId(id);
            assertFalse(id, GSAccountBridge.isAvailable(activity, 0));
        }
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(
                activity.getPackageName()).applicationInfo.metaData
                .remove("com.google.android.gms.games.APP_ID");
        // Without the metadata, Play Games is both unavailable and refused at sign-in with
        // SDK_UNAVAILABLE, while Google sign-in is unaffected.
        assertFalse(GSAccountBridge.isAvailable(activity, 0));
        assertEquals("SDK_UNAVAILABLE", signIn(0, CLIENT));
        assertTrue(GSAccountBridge.isAvailable(activity, 1));
    }

    @Test
    public void signInChecksRunInOrderAndMapErrors() throws Exception {
        ShadowPlayServices.status = 9;
        // The Play Services check comes before the client-id check, since a bad client still
        // yields SDK_UNAVAILABLE.
        assertEquals("SDK_UNAVAILABLE", signIn(1, "bad"));
        ShadowPlayServices.status = 0;
        assertEquals("NOT_CONFIGURED", signIn(1, null));
        // A null client id for Google, or a client id like web.apps.example.com for Play Games,
        // counts as not configured.
        assertEquals("NOT_CONFIGURED", signIn(0, "web.apps.example.com"));

        ShadowCredentialService.account = null;
        assertEquals("NO_CREDENTIAL", signIn(1, CLIENT));
        ShadowCredentialService.account = "player@example.com";
        // A credential that is not a Google ID token is reported as EMPTY_CREDENTIAL rather than
        // NO_CREDENTIAL.
        ShadowCredentialService.credentialType = "androidx.credentials.TYPE_PASSWORD_CREDENTIAL";
        assertEquals("EMPTY_CREDENTIAL", signIn(1, CLIENT));
        ShadowCredentialService.providerMissing = true;
        // A missing provider makes the shadow fail with TYPE_UNKNOWN, which maps to
        // NATIVE_START_FAILED.
        assertEquals("NATIVE_START_FAILED", signIn(1, CLIENT));

        GamesSignInClient.interactive = GamesSignInClient.DECLINES;
        // For Play Games, a declined interactive sign-in maps to NATIVE_START_FAILED and a
        // cancelled one to CANCELLED.
        assertEquals("NATIVE_START_FAILED", signIn(0, CLIENT));
        GamesSignInClient.interactive = GamesSignInClient.CANCELS;
        assertEquals("CANCELLED", signIn(0, CLIENT));
    }

    @Test
    public void secondSignInWhilePendingGetsBusy() throws Exception {
        GSAccountBridge.signIn(activity, 1, CLIENT, "Auth", "first");
        GSAccountBridge.signIn(activity, 0, CLIENT, "Auth", "second");
        run();
        List<JSONObject> replies = replies();
        assertEquals(2, replies.size());
        // The BUSY reply comes first because it is sent at once, while the first request waits out
        // the picker delay; it keeps the second request's id and provider and has an empty token.
        assertReply(replies.get(0), "second", 0, "", "BUSY");
        assertReply(replies.get(1), "first", 1, "id-token." + CLIENT + ".player@example.com", "");
    }
}
