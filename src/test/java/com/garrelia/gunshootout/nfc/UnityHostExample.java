/*
 * Plays the Unity game's side in one run: it calls the account, device-id, NFC and DeviceFeedback
 * bridges in the order a game might and prints what they report instead of asserting. Sign-in
 * replies arrive only after the main looper is idled, and torch and vibration requests only after
 * the feedback thread's looper is idled, so each call is followed by the matching drain. The NFC
 * part reuses the reader-meets-host setup of GunShootoutNfcBridgeTest, with the tapped phone
 * answered by a real service instance.
 */
package com.garrelia.gunshootout.nfc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Vibrator;

import com.garrelia.account.GSAccountBridge;
import com.garrelia.account.GSDeviceIdentity;
import com.garrelia.account.ShadowCredentialService;
import com.garrelia.account.ShadowPlayServices;
import com.torbefen.feedback.DeviceFeedback;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowNfcAdapter;

/**
 * Plays the Unity game's part: calls the bridges as the game does and prints what comes back.
 * Run: mvn -q test -Dtest=UnityHostExample -Dsurefire.failIfNoSpecifiedTests=false
 * with -Dexample.clientId=..., -Dexample.invite=..., -Dexample.vibrateMs=...
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPlayServices.class, ShadowCredentialService.class,
        NfcTestShadows.OtherPhone.class},
        instrumentedPackages = "com.google.android.gms.common.GooglePlayServicesUtilLight")
public class UnityHostExample {
    // System properties override the client id, the invite and the vibration length; without them
    // these defaults are used.
    private final String clientId =
            System.getProperty("example.clientId", "example.apps.googleusercontent.com");
    private final String invite = System.getProperty("example.invite", "{\"room\":\"ABCD\"}");
    // Integer.getInteger also falls back to 200 when the property is not a valid integer.
    private final int vibrateMs = Integer.getInteger("example.vibrateMs", 200);

    // One second covers the 500 ms picker delay of ShadowCredentialService, so each sign-in has
    // its reply before the next request, which would otherwise be answered BUSY.
    private static void runMain() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    // DeviceFeedback works on a HandlerThread named TorbeFenFeedback; this finds it among live
    // threads and runs its queued work so the camera and vibrator shadows can be read afterwards;
    // if no such thread is alive, nothing runs.
    private static void runFeedback() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("TorbeFenFeedback")) {
                shadowOf(((HandlerThread) thread).getLooper()).idle();
            }
        }
    }

    @Test
    public void playTheGame() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The shadow's status is static, so it is set here rather than relying on an earlier test.
        ShadowPlayServices.status = 0;
        // Provider 5 is neither Play Games (0) nor Google (1).
        System.out.println("isAvailable Play Games: " + GSAccountBridge.isAvailable(activity, 0)
                + ", Google: " + GSAccountBridge.isAvailable(activity, 1)
                + ", provider 5: " + GSAccountBridge.isAvailable(activity, 5));

        System.out.println("signIn Google (" + clientId + "):");
        GSAccountBridge.signIn(activity, 1, clientId, "Auth", "google-1");
        runMain();
        System.out.println("signIn Play Games:");
        GSAccountBridge.signIn(activity, 0, clientId, "Auth", "games-1");
        runMain();
        System.out.println("signIn Google with an empty client id:");
        GSAccountBridge.signIn(activity, 1, "", "Auth", "google-2");
        runMain();
        System.out.println("signIn Google, then cancel (a cancelled request gets no reply):");
        GSAccountBridge.signIn(activity, 1, clientId, "Auth", "google-3");
        GSAccountBridge.cancel("google-3");
        runMain();

        // The second call should print the same id, read back from the kept file.
        System.out.println("device id: " + GSDeviceIdentity.getId(activity)
                + ", again: " + GSDeviceIdentity.getId(activity));

        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(activity.getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION, true);
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
        System.out.println("NFC supported: " + GunShootoutNfcBridge.isSupported(activity)
                + ", enabled: " + GunShootoutNfcBridge.isEnabled(activity)
                + ", can host: " + GunShootoutNfcBridge.canHost(activity));
        shadowOf(adapter).setEnabled(true);
        System.out.println("NFC switched on; enabled: " + GunShootoutNfcBridge.isEnabled(activity));
        // This instance plays the tapped phone's host service.
        GunShootoutHostApduService service =
                Robolectric.buildService(GunShootoutHostApduService.class).create().get();
        System.out.println("startHosting " + invite + ": " + GunShootoutNfcBridge.startHosting(
                activity, invite, new GunShootoutNfcHostCallback() {
                    @Override public void onError(String code, String message) {
                        System.out.println("  host error " + code + ": " + message);
                    }
                    @Override public void onReady() {
                        System.out.println("  host ready");
                    }
                }));
        System.out.println("startReading: " + GunShootoutNfcBridge.startReading(
                activity, new GunShootoutNfcCallback() {
                    @Override public void onError(String code, String message) {
                        System.out.println("  read error " + code + ": " + message);
                    }
                    @Override public void onPayload(String payload) {
                        System.out.println("  read payload " + payload);
                    }
                }) + ", reader mode: " + shadowOf(adapter).isInReaderMode());
        // The tapped phone hosts the invite: its service answers what this reader sends.
        GunShootoutHostApduService.setPayload(invite);
        // Each command this reader sends is answered by the service, so the reader receives the
        // invite framed as the host would frame it.
        NfcTestShadows.OtherPhone.card = command -> service.processCommandApdu(command, null);
        shadowOf(adapter).dispatchTagDiscovered(Tag.createMockTag(new byte[] {1, 2, 3, 4},
                new int[] {TagTechnology.ISO_DEP}, new Bundle[] {new Bundle()}, 0));
        // A successful read turns reader mode off.
        System.out.println("reader mode after the tap: " + shadowOf(adapter).isInReaderMode());

        // A camera "0" with a flash is registered so the torch calls have a camera to switch.
        ShadowCameraManager cameras =
                shadowOf((CameraManager) activity.getSystemService(Context.CAMERA_SERVICE));
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(back).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        cameras.addCamera("0", back);
        // prepare comes before the torch and vibration calls, which runFeedback then completes on
        // the feedback thread.
        DeviceFeedback.prepare(activity);
        DeviceFeedback.torch(activity, true);
        runFeedback();
        System.out.println("torch on: camera 0 torch " + cameras.getTorchMode("0"));
        DeviceFeedback.torch(activity, false);
        runFeedback();
        System.out.println("torch off: camera 0 torch " + cameras.getTorchMode("0"));
        // The vibrator shadow reports the length it was given, so the printed value can be
        // compared with vibrateMs.
        DeviceFeedback.vibrate(activity, vibrateMs);
        runFeedback();
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        System.out.println("vibrate " + vibrateMs + " ms: vibrator got "
                + shadowOf(vibrator).getMilliseconds() + " ms");
    }
}
