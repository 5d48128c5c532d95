/*
 * Reader listener: one payload per successful session, or error codes with messages.
 */
package com.garrelia.gunshootout.nfc;

public interface GunShootoutNfcCallback {
  void onError(String code, String message);
  void onPayload(String payload);
}
