/*
 * Runs torch and vibration requests one after another on a single background thread, so callers on
 * any thread never block on camera or vibrator calls. The first call to any public method creates
 * that thread and stores the application context in a shared static field. Each posted task then
 * looks up and caches the camera manager, the torch camera id and the vibrator, and reuses them on
 * later calls. prepare only fills these caches early. Every failure is logged and dropped, and no
 * caller is told.
 */
package com.torbefen.feedback;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

public final class DeviceFeedback {
    private static final String TAG = "DeviceFeedback";

    /**
     * Written once, under the lock in worker(), before the first task is posted. The resolve
     * methods run inside posted tasks, so they always see it set.
     */
    private static Context context;
    private static CameraManager cameras;
    private static Vibrator vibrator;
    private static String torchId;
    private static Handler worker;

    private DeviceFeedback() {}

    static CameraManager cameraManager() {
        return cameras;
    }

    static String torchCameraId() {
        return resolveTorch();
    }

    static Vibrator vibrator() {
        return resolveVibrator();
    }

    public static void prepare(Context context) {
        worker(context).post(new Runnable() {
            @Override
            public void run() {
                torchCameraId();
                vibrator();
            }
        });
    }

    /**
     * Picks the first camera that reports a flash, or else the first listed camera. For example,
     * with ids "0" and "1" and a flash only on "1" it picks "1", and with no flash anywhere it
     * picks "0". If listing throws, torchId stays null and the lookup runs again on the next call.
     */
    private static String resolveTorch() {
        if (torchId == null) {
            try {
                if (cameras == null) {
                    cameras = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
                }
                // No camera service: return null, so torch requests do nothing.
                if (cameras == null) return null;
                String[] ids = cameras.getCameraIdList();
                for (String id : ids) {
                    CameraCharacteristics c = cameras.getCameraCharacteristics(id);
                    Boolean flash = c.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                    if (flash != null && flash) { torchId = id; break; }
                }
                if (torchId == null && ids.length > 0) torchId = ids[0];
            } catch (Exception e) { Log.e(TAG, "camera: " + e); }
        }
        return torchId;
    }

    private static Vibrator resolveVibrator() {
        if (vibrator == null) {
            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        }
        return vibrator;
    }

    /**
     * Queued behind any earlier torch or vibrate tasks, so rapid on/off calls are applied in call
     * order.
     */
    public static void torch(Context context, final boolean on) {
        worker(context).post(new Runnable() {
            @Override
            public void run() {
                String id = torchCameraId();
                if (id == null) return;
                try {
                    // When the id is non-null, resolveTorch has already set the camera manager, so
                    // this call has a manager to use.
                    cameraManager().setTorchMode(id, on);
                } catch (Exception e) {
                    Log.e(TAG, "torch " + on + ": " + e);
                }
            }
        });
    }

    public static void vibrate(Context context, final int milliseconds) {
        worker(context).post(new Runnable() {
            @Override
            public void run() {
                Vibrator v = vibrator();
                if (v == null) return;
                try {
                    // API 26 added VibrationEffect. Older releases only have the deprecated
                    // duration overload.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        v.vibrate(VibrationEffect.createOneShot(milliseconds,
                                VibrationEffect.DEFAULT_AMPLITUDE));
                    } else {
                        v.vibrate(milliseconds);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "vibrate: " + e);
                }
            }
        });
    }

    /**
     * Synchronized so that two threads making the first call at once still create only one thread.
     * The context is kept only from the first call, and later context arguments are used just to
     * reach this lock.
     */
    private static synchronized Handler worker(Context context) {
        if (worker == null) {
            DeviceFeedback.context = context.getApplicationContext();
            HandlerThread thread = new HandlerThread("TorbeFenFeedback");
            thread.start();
            worker = new Handler(thread.getLooper());
        }
        return worker;
    }
}
