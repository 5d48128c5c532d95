/*
 * Host listener, told once whether hosting became ready or failed.
 */
package com.garrelia.gunshootout.nfc;

public interface GunShootoutNfcHostCallback {
  void onError(String code, String message);
  void onReady();
}
