/*
 * Tests, under Robolectric, that DeviceFeedback lights the torch on a flash-capable camera and
 * drives the vibrator, with the work run on a looper thread named "TorbeFenFeedback". Before each
 * test, any such thread is quit and joined and DeviceFeedback's static fields are nulled by
 * reflection, so no state carries over between tests. Each test calls DeviceFeedback, drains the
 * thread's looper with runFeedback, then checks the shadow camera manager and vibrator.
 */
package com.torbefen.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.HandlerThread;
import android.os.Vibrator;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;

@RunWith(RobolectricTestRunner.class)
public class DeviceFeedbackTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ShadowCameraManager cameras =
            shadowOf((CameraManager) context.getSystemService(Context.CAMERA_SERVICE));
    private final Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

    /** Each test starts as a freshly loaded game does: no feedback thread and nothing cached. */
    @Before
    public void freshProcess() throws Exception {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("TorbeFenFeedback")) {
                ((HandlerThread) thread).quit();
                thread.join();
            }
        }
        // Each name must match a field declared on DeviceFeedback; a renamed field makes
        // getDeclaredField throw and fails every test in setup. Passing null as the target works
        // only because these fields are static.
        for (String name : new String[] {"context", "cameras", "vibrator", "torchId", "worker"}) {
            Field field = DeviceFeedback.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    private static HandlerThread feedbackThread() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("TorbeFenFeedback")) {
                return (HandlerThread) thread;
            }
        }
        // Calling runFeedback before any DeviceFeedback call has started the thread therefore
        // fails the test here.
        throw new AssertionError("no feedback thread");
    }

    private static void runFeedback() {
        shadowOf(feedbackThread().getLooper()).idle();
    }

    private boolean torchOn(String id) {
        try {
            return cameras.getTorchMode(id);
        } catch (NullPointerException neverSet) {
            return false;
        }
    }

    private void addCamera(String id, Boolean flash) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        // With a null flash, FLASH_INFO_AVAILABLE is left unset, modelling a camera that does not
        // report the key.
        if (flash != null) {
            shadowOf(characteristics).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash);
        }
        cameras.addCamera(id, characteristics);
    }

    @Test
    public void torchTurnsTheFlashCameraOnAndOff() {
        addCamera("0", false);
        addCamera("1", true);
        DeviceFeedback.torch(context, true);
        runFeedback();
        assertTrue(torchOn("1"));
        assertFalse(torchOn("0"));
        DeviceFeedback.torch(context, false);
        runFeedback();
        assertFalse(torchOn("1"));
    }

    @Test
    public void vibrationReachesTheVibratorOnTheFeedbackThread() {
        DeviceFeedback.prepare(context);
        HandlerThread thread = feedbackThread();
        // Drains whatever prepare queued, so the vibration check below sees only the vibrate
        // call's effect.
        runFeedback();
        DeviceFeedback.vibrate(context, 250);
        runFeedback();
        assertEquals(250, shadowOf(vibrator).getMilliseconds());
        assertTrue(shadowOf(vibrator).isVibrating());
        // Checks that vibrate reused the thread prepare started rather than making a new one.
        assertEquals(thread, feedbackThread());
    }

    @Test
    public void torchAndVibrationBranches() {
        // No camera is registered yet, so this call must finish without lighting anything or
        // throwing.
        DeviceFeedback.torch(context, true);
        runFeedback();
        // "back" has no flash key yet is expected to light, while "front", which reports false,
        // stays off.
        addCamera("back", null);
        addCamera("front", false);
        DeviceFeedback.torch(context, true);
        runFeedback();
        assertTrue(torchOn("back"));
        assertFalse(torchOn("front"));

        // Zero and negative durations are expected to leave the vibrator idle.
        DeviceFeedback.vibrate(context, 0);
        DeviceFeedback.vibrate(context, -5);
        runFeedback();
        assertFalse(shadowOf(vibrator).isVibrating());
        DeviceFeedback.vibrate(context, 40);
        runFeedback();
        assertEquals(40, shadowOf(vibrator).getMilliseconds());
    }
}
