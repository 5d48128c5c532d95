/*
 * Lets one phone host an invite payload through NFC card emulation and another phone read it in
 * reader mode, and starting either role first stops the other. All mutable state is held in static
 * fields guarded by LOCK. Each start bumps a generation counter that later UI-thread tasks and tag
 * callbacks compare against, so work left over from an earlier session is dropped silently. A
 * reader session sends one SELECT APDU to the tapped phone, parses the framed reply and ends on
 * success, while recoverable errors keep it open for another tap. Callbacks are always invoked
 * outside the lock.
 */
package com.garrelia.gunshootout.nfc;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.cardemulation.CardEmulation;
import android.nfc.tech.IsoDep;
import android.os.Bundle;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public final class GunShootoutNfcBridge {
  /**
   * Application identifier in hex. hexToBytes turns it into the data bytes of the SELECT command,
   * so it must hold an even count of hex digits or buildSelectCommand throws.
   */
  public static final String AID_HEX = "F047554E53484F4F54";
  /**
   * Four-byte prefix that every accepted reply must start with; parseResponse compares it byte for
   * byte.
   */
  private static final byte[] MAGIC = {'G', 'S', 'N', '1'};
  private static final int ISO_DEP_TIMEOUT_MS = 1_500;
  /**
   * Guards every static field below. Methods copy what they need into locals under the lock, then
   * call Android or the callbacks after releasing it.
   */
  private static final Object LOCK = new Object();

  /**
   * Incremented by startHosting, stopHosting and failHosting. Queued tasks capture the value and
   * give up if it has changed.
   */
  private static int hostGeneration;
  /**
   * Incremented by startReading and stopReading. The tag lambda captures it, so taps delivered to
   * an older session are ignored.
   */
  private static int readerGeneration;
  private static boolean readerEnabled;
  /**
   * True while handleTag is talking to a tag, so a second tap arriving before the first finishes
   * is skipped.
   */
  private static boolean scanInFlight;
  /**
   * The activity and adapter that enabled reader mode are kept so the same pair can disable it
   * later.
   */
  private static Activity readerActivity;
  private static NfcAdapter readerAdapter;
  private static GunShootoutNfcHostCallback hostCallback;
  private static GunShootoutNfcCallback readerCallback;

  private GunShootoutNfcBridge() {}

  // ISO 7816 SELECT by AID: CLA INS P1 P2 Lc AID Le
  private static byte[] buildSelectCommand() {
    byte[] aid = hexToBytes(AID_HEX);
    // Five header bytes, the AID and one Le byte; the 18-digit AID gives 9 bytes, so the command
    // is 15 bytes.
    byte[] command = new byte[aid.length + 6];
    command[0] = 0x00;
    command[1] = (byte) 0xA4;
    command[2] = 0x04;
    command[3] = 0x00;
    command[4] = (byte) aid.length;
    System.arraycopy(aid, 0, command, 5, aid.length);
    // An Le of 0x00 lets the card return its full response.
    command[command.length - 1] = 0x00;
    return command;
  }

  /**
   * Does not check whether NFC is switched on; startHosting checks that separately with isEnabled.
   */
  public static boolean canHost(Activity activity) {
    return activity != null
      && getAdapter(activity) != null
      && activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION);
  }

  /**
   * Called after a successful parse. The guard drops a result that arrives after stopReading or a
   * newer startReading has run. The session is cleared under the lock, reader mode is turned off,
   * and only then is onPayload called.
   */
  private static void completeRead(int generation, String payload) {
    Activity activeActivity;
    NfcAdapter activeAdapter;
    GunShootoutNfcCallback callback;
    synchronized (LOCK) {
      if (!readerEnabled || generation != readerGeneration) {
        return;
      }
      readerEnabled = false;
      scanInFlight = false;
      callback = readerCallback;
      readerCallback = null;
      activeActivity = readerActivity;
      activeAdapter = readerAdapter;
      readerActivity = null;
      readerAdapter = null;
    }
    disableReaderMode(activeActivity, activeAdapter);
    if (callback != null) {
      callback.onPayload(payload);
    }
  }

  private static void disableReaderMode(Activity activity, NfcAdapter adapter) {
    if (activity == null || adapter == null) {
      return;
    }
    // Reader mode is switched off on the UI thread because the caller may be running on the
    // tag-delivery thread.
    activity.runOnUiThread(() -> {
      try {
        adapter.disableReaderMode(activity);
      } catch (RuntimeException ignored) {
      }
    });
  }

  /**
   * Terminal error used when enableReaderMode throws. Unlike reportRecoverableError, it clears the
   * callback so this session reports nothing more.
   */
  private static void failAndStop(int generation, String code, String message) {
    GunShootoutNfcCallback callback;
    synchronized (LOCK) {
      if (generation != readerGeneration) {
        return;
      }
      readerEnabled = false;
      scanInFlight = false;
      callback = readerCallback;
      readerCallback = null;
      readerActivity = null;
      readerAdapter = null;
    }
    if (callback != null) {
      callback.onError(code, message);
    }
  }

  private static void failHosting(Activity activity, int generation, String code, String message) {
    GunShootoutNfcHostCallback callback;
    synchronized (LOCK) {
      if (generation != hostGeneration) {
        return;
      }
      // Bumping the generation makes any still-queued task for this hosting session return early.
      hostGeneration += 1;
      callback = hostCallback;
      hostCallback = null;
      GunShootoutHostApduService.clearPayload();
    }
    try {
      NfcAdapter adapter = getAdapter(activity);
      if (adapter != null) {
        CardEmulation.getInstance(adapter).unsetPreferredService(activity);
      }
    } catch (RuntimeException ignored) {
    }
    if (callback != null) {
      callback.onError(code, message);
    }
  }

  private static NfcAdapter getAdapter(Activity activity) {
    if (activity == null) {
      return null;
    }
    return NfcAdapter.getDefaultAdapter(activity.getApplicationContext());
  }

  /**
   * Runs for each discovered tag. Claiming scanInFlight under the lock lets only one tap at a time
   * reach the I/O below.
   */
  private static void handleTag(Tag tag, int generation) {
    synchronized (LOCK) {
      if (!readerEnabled || scanInFlight || generation != readerGeneration) {
        return;
      }
      scanInFlight = true;
    }
    IsoDep isoDep = IsoDep.get(tag);
    // IsoDep.get returns null for tags without ISO-DEP. The session stays open, and scanInFlight
    // is released so another tap can try.
    if (isoDep == null) {
      reportRecoverableError(generation, "unsupported_tag", "The tapped NFC device does not expose ISO-DEP.");
      return;
    }
    try {
      isoDep.connect();
      isoDep.setTimeout(ISO_DEP_TIMEOUT_MS);
      String payload = parseResponse(isoDep.transceive(buildSelectCommand()));
      // completeRead checks the generation again because stopReading may have run during the
      // transceive.
      completeRead(generation, payload);
    } catch (IOException error) {
      reportRecoverableError(generation, "read_failed", safeMessage(error));
    } catch (IllegalArgumentException error) {
      reportRecoverableError(generation, "invalid_payload", safeMessage(error));
    } catch (RuntimeException error) {
      // A stale tag throws SecurityException; scanInFlight must still be released.
      reportRecoverableError(generation, "read_failed", safeMessage(error));
    } finally {
      try {
        isoDep.close();
      } catch (IOException ignored) {
      }
    }
  }

  /**
   * Rejects null, odd length and non-hex digits. Each pair is read high nibble first, so "A4"
   * gives 10 << 4 | 4 = 164, stored as byte 0xA4.
   */
  static byte[] hexToBytes(String hex) {
    if (hex == null || (hex.length() & 1) != 0) {
      throw new IllegalArgumentException("Invalid hex value.");
    }
    byte[] result = new byte[hex.length() / 2];
    for (int index = 0; index < result.length; index += 1) {
      int high = Character.digit(hex.charAt(index * 2), 16);
      int low = Character.digit(hex.charAt(index * 2 + 1), 16);
      if (high < 0 || low < 0) {
        throw new IllegalArgumentException("Invalid hex value.");
      }
      result[index] = (byte) ((high << 4) | low);
    }
    return result;
  }

  public static boolean isEnabled(Activity activity) {
    NfcAdapter adapter = getAdapter(activity);
    return adapter != null && adapter.isEnabled();
  }

  public static boolean isSupported(Activity activity) {
    return getAdapter(activity) != null;
  }

  /**
   * Delivers onReady at most once. Clearing the callback means a later failHosting for the same
   * generation reports nothing.
   */
  private static void notifyHostingReady(int generation) {
    GunShootoutNfcHostCallback callback;
    synchronized (LOCK) {
      if (generation != hostGeneration) {
        return;
      }
      callback = hostCallback;
      hostCallback = null;
    }
    if (callback != null) {
      callback.onReady();
    }
  }

  // Expected response: MAGIC, 2-byte big-endian length, UTF-8 payload, status word 90 00
  private static String parseResponse(byte[] response) {
    if (response == null || response.length < 2) {
      throw new IllegalArgumentException("NFC response is too short.");
    }
    // The status word is checked first, so a phone that answers but is not hosting gets its own
    // message.
    int statusOffset = response.length - 2;
    if ((response[statusOffset] & 0xFF) != 0x90 || (response[statusOffset + 1] & 0xFF) != 0x00) {
      throw new IllegalArgumentException("The tapped phone is not hosting an active room.");
    }
    // The minimum is 4 magic + 2 length + 2 status = 8 bytes.
    if (response.length < MAGIC.length + 4) {
      throw new IllegalArgumentException("NFC response is too short.");
    }
    for (int index = 0; index < MAGIC.length; index += 1) {
      if (response[index] != MAGIC[index]) {
        throw new IllegalArgumentException("Unknown NFC invite format.");
      }
    }
    // Big-endian: the bytes 0x00 0x0C give 12.
    int length = ((response[MAGIC.length] & 0xFF) << 8) | (response[MAGIC.length + 1] & 0xFF);
    // With length 12 the reply must be exactly 4 + 2 + 12 + 2 = 20 bytes, so trailing or missing
    // bytes are rejected.
    int expectedLength = MAGIC.length + 2 + length + 2;
    if (length <= 0 || length > GunShootoutHostApduService.MAX_PAYLOAD_BYTES || response.length != expectedLength) {
      throw new IllegalArgumentException("Invalid NFC invite length.");
    }
    byte[] utf8 = Arrays.copyOfRange(response, MAGIC.length + 2, MAGIC.length + 2 + length);
    try {
      // A decoder set to REPORT throws on malformed bytes instead of quietly substituting
      // replacement characters.
      return StandardCharsets.UTF_8.newDecoder()
        .onMalformedInput(CodingErrorAction.REPORT)
        .onUnmappableCharacter(CodingErrorAction.REPORT)
        .decode(ByteBuffer.wrap(utf8))
        .toString();
    } catch (CharacterCodingException error) {
      throw new IllegalArgumentException("Invite payload is not valid UTF-8.");
    }
  }

  /**
   * Keeps the session and its callback, and only releases scanInFlight so the user can tap again.
   * onError may therefore fire several times in one session.
   */
  private static void reportRecoverableError(int generation, String code, String message) {
    GunShootoutNfcCallback callback;
    synchronized (LOCK) {
      if (!readerEnabled || generation != readerGeneration) {
        return;
      }
      scanInFlight = false;
      callback = readerCallback;
    }
    if (callback != null) {
      callback.onError(code, message);
    }
  }

  private static String safeMessage(Throwable error) {
    String message = error == null ? null : error.getMessage();
    return message == null || message.length() == 0 ? "NFC operation failed." : message;
  }

  /**
   * Returns true once routing has been queued; the final outcome arrives later through onReady or
   * onError.
   */
  public static boolean startHosting(Activity activity, String payload, GunShootoutNfcHostCallback callback) {
    if (activity == null) {
      return false;
    }
    // Runs before validation, so even a rejected call ends any earlier hosting session.
    stopHosting(activity);
    if (callback == null || !canHost(activity) || !isEnabled(activity)) {
      return false;
    }
    // The reading session is stopped only after the checks pass.
    stopReading(activity);
    int generation;
    synchronized (LOCK) {
      // If the service refuses the payload, false is returned and no callback is stored.
      if (!GunShootoutHostApduService.setPayload(payload)) {
        return false;
      }
      generation = ++hostGeneration;
      hostCallback = callback;
    }
    // The preferred-service call runs on the UI thread, and the guard skips it if stopHosting or a
    // newer start ran first.
    activity.runOnUiThread(() -> {
      synchronized (LOCK) {
        if (generation != hostGeneration || hostCallback == null) {
          return;
        }
      }
      try {
        NfcAdapter adapter = getAdapter(activity);
        if (adapter == null) {
          failHosting(activity, generation, "host_unavailable", "NFC is not available on this phone.");
          return;
        }
        // While this activity is in the foreground, the preferred service gets the AID routing
        // ahead of other services.
        boolean preferred = CardEmulation.getInstance(adapter).setPreferredService(
          activity,
          new ComponentName(activity, GunShootoutHostApduService.class)
        );
        if (!preferred) {
          failHosting(activity, generation, "host_routing_failed", "Android could not make Gun Shootout the active NFC service.");
          return;
        }
        notifyHostingReady(generation);
      } catch (RuntimeException error) {
        failHosting(activity, generation, "host_start_failed", safeMessage(error));
      }
    });
    return true;
  }

  public static boolean startReading(Activity activity, GunShootoutNfcCallback callback) {
    if (activity == null || callback == null) {
      return false;
    }
    // Any earlier reader session is ended before the adapter checks, even if this call then
    // returns false.
    stopReading(activity);
    NfcAdapter adapter = getAdapter(activity);
    if (adapter == null || !adapter.isEnabled()) {
      return false;
    }
    stopHosting(activity);
    int generation;
    synchronized (LOCK) {
      generation = ++readerGeneration;
      readerActivity = activity;
      readerAdapter = adapter;
      readerCallback = callback;
      readerEnabled = true;
      scanInFlight = false;
    }
    activity.runOnUiThread(() -> {
      synchronized (LOCK) {
        if (!readerEnabled || generation != readerGeneration) {
          return;
        }
      }
      try {
        Bundle options = new Bundle();
        options.putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, 150);
        // Only NFC-A is polled. The NDEF check and platform sounds are skipped, so the tag is
        // handed straight to handleTag.
        int flags = NfcAdapter.FLAG_READER_NFC_A
          | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK
          | NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS;
        adapter.enableReaderMode(activity, tag -> handleTag(tag, generation), flags, options);
      } catch (RuntimeException error) {
        failAndStop(generation, "reader_start_failed", safeMessage(error));
      }
    });
    return true;
  }

  /**
   * Can be called when nothing is hosted. With a null activity, only the state and the payload are
   * cleared.
   */
  public static void stopHosting(Activity activity) {
    synchronized (LOCK) {
      hostGeneration += 1;
      hostCallback = null;
      GunShootoutHostApduService.clearPayload();
    }
    if (activity == null) {
      return;
    }
    activity.runOnUiThread(() -> {
      try {
        NfcAdapter adapter = getAdapter(activity);
        if (adapter != null) {
          CardEmulation.getInstance(adapter).unsetPreferredService(activity);
        }
      } catch (RuntimeException ignored) {
      }
    });
  }

  public static void stopReading(Activity activity) {
    Activity activeActivity;
    NfcAdapter activeAdapter;
    synchronized (LOCK) {
      readerGeneration += 1;
      readerEnabled = false;
      scanInFlight = false;
      readerCallback = null;
      // Falls back to the given activity and its adapter when no session is stored, so reader mode
      // can still be turned off.
      activeActivity = readerActivity != null ? readerActivity : activity;
      activeAdapter = readerAdapter != null ? readerAdapter : getAdapter(activity);
      readerActivity = null;
      readerAdapter = null;
    }
    disableReaderMode(activeActivity, activeAdapter);
  }
}
