/*
 * Answers an NFC reader's SELECT for one fixed application id with the payload currently set from
 * elsewhere in the package. setPayload stores UTF-8 JSON of 1 to 192 bytes in a volatile field,
 * and processCommandApdu reads one snapshot of it. A reply is four magic bytes, a two-byte
 * big-endian length, the payload and status 9000. Any other command gets 6A82, and a SELECT with
 * no payload set gets 6A80.
 */
package com.garrelia.gunshootout.nfc;

import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public final class GunShootoutHostApduService extends HostApduService {
    /**
     * Kept small enough that the whole reply fits in one short response APDU.
     */
    static final int MAX_PAYLOAD_BYTES = 192;
    private static final byte[] AID = GunShootoutNfcBridge.hexToBytes(GunShootoutNfcBridge.AID_HEX);
    private static final byte[] MAGIC = {'G', 'S', 'N', '1'};
    private static final byte[] STATUS_OK = {(byte) 0x90, 0x00};
    private static final byte[] STATUS_NOT_FOUND = {0x6A, (byte) 0x82};
    private static final byte[] STATUS_WRONG_DATA = {0x6A, (byte) 0x80};
    /**
     * Set from the app side and read on the service's callback, so volatile makes a new payload
     * visible at once without locking.
     */
    private static volatile byte[] activePayload;

    /**
     * A rejected payload also clears the previous one. For example, 200 bytes of JSON returns
     * false, and readers then get 6A80.
     */
    static boolean setPayload(String json) {
        if (json == null) {
            activePayload = null;
            return false;
        }
        byte[] payload = json.getBytes(StandardCharsets.UTF_8);
        if (payload.length == 0 || payload.length > MAX_PAYLOAD_BYTES) {
            activePayload = null;
            return false;
        }
        activePayload = Arrays.copyOf(payload, payload.length);
        return true;
    }

    static void clearPayload() {
        activePayload = null;
    }

    /**
     * Requires CLA 00, INS A4, P1 04 and P2 00. Lc must equal the 9-byte AID length, and the
     * command is either exactly 14 bytes or 15 bytes ending in an Le of 00.
     */
    private static boolean isSelectForOurAid(byte[] apdu) {
        if (apdu == null || apdu.length < 5
                || (apdu[0] & 0xff) != 0x00
                || (apdu[1] & 0xff) != 0xA4
                || (apdu[2] & 0xff) != 0x04
                || (apdu[3] & 0xff) != 0x00) return false;
        int dataLength = apdu[4] & 0xff;
        boolean caseThree = apdu.length == 5 + dataLength;
        boolean caseFour = apdu.length == 5 + dataLength + 1
                && (apdu[5 + dataLength] & 0xff) == 0x00;
        if (dataLength != AID.length || !(caseThree || caseFour)) return false;
        for (int i = 0; i < AID.length; i++) {
            if (apdu[5 + i] != AID[i]) return false;
        }
        return true;
    }

    @Override
    public byte[] processCommandApdu(byte[] commandApdu, Bundle extras) {
        if (!isSelectForOurAid(commandApdu)) return STATUS_NOT_FOUND;
        byte[] payload = activePayload;
        // The snapshot is checked again, which keeps the frame math below within bounds.
        if (payload == null || payload.length == 0
                || payload.length > MAX_PAYLOAD_BYTES) return STATUS_WRONG_DATA;
        // For a 150-byte payload: 4 + 2 + 150 + 2 = 158 bytes, with length bytes 0x00 0x96.
        byte[] response = new byte[MAGIC.length + 2 + payload.length + STATUS_OK.length];
        int offset = 0;
        System.arraycopy(MAGIC, 0, response, offset, MAGIC.length);
        offset += MAGIC.length;
        response[offset++] = (byte) ((payload.length >>> 8) & 0xff);
        response[offset++] = (byte) (payload.length & 0xff);
        System.arraycopy(payload, 0, response, offset, payload.length);
        offset += payload.length;
        System.arraycopy(STATUS_OK, 0, response, offset, STATUS_OK.length);
        return response;
    }

    /**
     * The payload stays set across deactivation, so the next reader gets the same data until it is
     * cleared.
     */
    @Override
    public void onDeactivated(int reason) {}
}
