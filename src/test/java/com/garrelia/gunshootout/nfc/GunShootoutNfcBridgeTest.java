/*
 * Tests GunShootoutNfcBridge and GunShootoutHostApduService together under Robolectric. On the
 * host side, startHosting stores the invite and sets the preferred service, and SELECT commands
 * fed straight to processCommandApdu show what the host answers. On the reader side, startReading
 * turns on reader mode, and dispatched tags reach NfcTestShadows.OtherPhone, whose transceive
 * answers with whatever the test puts in its static card function. Both callbacks append to one
 * event list, so each test checks the order of results, and setUp resets the shadows' static
 * settings first.
 */
package com.garrelia.gunshootout.nfc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.cardemulation.HostApduService;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCardEmulation;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {NfcTestShadows.OtherPhone.class, NfcTestShadows.Routing.class})
public class GunShootoutNfcBridgeTest {
    // An ISO 7816 SELECT-by-name command (00 A4 04 00) with a nine-byte AID and a trailing Le of
    // 00.
    private static final String SELECT = "00A4040009F047554E53484F4F5400";
    // Host events carry a "host " prefix so they can be told apart from reader codes in the same
    // list.
    private final List<String> events = new ArrayList<>();
    private Activity activity;
    private GunShootoutHostApduService service;

    private final GunShootoutNfcHostCallback host = new GunShootoutNfcHostCallback() {
        @Override public void onError(String code, String message) { events.add("host " + code); }
        @Override public void onReady() { events.add("ready"); }
    };
    private final GunShootoutNfcCallback reader = new GunShootoutNfcCallback() {
        @Override public void onError(String code, String message) { events.add(code); }
        @Override public void onPayload(String payload) { events.add("payload " + payload); }
    };

    @Before
    public void setUp() {
        // These shadow settings are static and outlive a single test instance, so each test starts
        // with no tapped phone and routing that works.
        NfcTestShadows.OtherPhone.card = null;
        NfcTestShadows.Routing.refuse = false;
        NfcTestShadows.Routing.failure = null;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        service = Robolectric.buildService(GunShootoutHostApduService.class).create().get();
    }

    // Makes NFC hardware exist, declares both NFC and host card emulation, and enables the
    // adapter; the tests that skip this check the device without NFC.
    private NfcAdapter nfc() {
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(activity.getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION, true);
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
        shadowOf(adapter).setEnabled(true);
        return adapter;
    }

    // A mock tag with a fixed id and a single technology, which decides whether the bridge can
    // talk to it.
    private static Tag tag(int technology) {
        return Tag.createMockTag(new byte[] {1, 2, 3, 4}, new int[] {technology},
                new Bundle[] {new Bundle()}, 0);
    }

    // Sends the hex command straight to the service and returns its answer as uppercase hex.
    private String select(String hex) {
        byte[] answer = service.processCommandApdu(GunShootoutNfcBridge.hexToBytes(hex), null);
        StringBuilder text = new StringBuilder();
        for (byte b : answer) text.append(String.format("%02X", b));
        return text.toString();
    }

    // The other phone answers every command with the same bytes; a null answer makes transceive
    // throw IOException.
    private void tap(NfcAdapter adapter, byte[] answer) {
        NfcTestShadows.OtherPhone.card = command -> answer;
        shadowOf(adapter).dispatchTagDiscovered(tag(TagTechnology.ISO_DEP));
    }

    @Test
    public void hostingAnswersTheInviteUntilStopped() throws Exception {
        nfc();
        assertTrue(GunShootoutNfcBridge.startHosting(activity, "{\"room\":7}", host));
        assertEquals(List.of("ready"), events);
        assertEquals(new ComponentName(activity, GunShootoutHostApduService.class),
                ShadowCardEmulation.getPreferredService());
        // The answer is a four-byte header, the length 000A (the ten UTF-8 bytes of {"room":7}),
        // the payload and the success status 9000.
        assertEquals("47534E31000A7B22726F6F6D223A377D9000", select(SELECT));
        // A SELECT for a different AID gets 6A82, while after stopHosting the right AID gets 6A80.
        assertEquals("6A82", select("00A4040009F047554E53484F4F5500"));
        GunShootoutNfcBridge.stopHosting(activity);
        assertEquals("6A80", select(SELECT));

        // The system binds the service for the AID that the manifest routes to it.
        List<ResolveInfo> found = activity.getPackageManager().queryIntentServices(
                new Intent(HostApduService.SERVICE_INTERFACE), PackageManager.GET_META_DATA);
        // Exactly one service in the manifest handles the HostApduService interface, and it
        // requires the bind permission that only the system holds.
        assertEquals(1, found.size());
        ServiceInfo info = found.get(0).serviceInfo;
        assertEquals(GunShootoutHostApduService.class.getName(), info.name);
        assertEquals("android.permission.BIND_NFC_SERVICE", info.permission);
        XmlPullParser xml = info.loadXmlMetaData(activity.getPackageManager(),
                HostApduService.SERVICE_META_DATA);
        String aid = null;
        // Walks the service's XML metadata and keeps the android:name of the aid-filter start tag,
        // which must equal the AID that the bridge selects.
        while (xml.next() != XmlPullParser.END_DOCUMENT) {
            if ("aid-filter".equals(xml.getName()) && xml.getEventType() == XmlPullParser.START_TAG) {
                aid = xml.getAttributeValue("http://schemas.android.com/apk/res/android", "name");
            }
        }
        assertEquals(GunShootoutNfcBridge.AID_HEX, aid);
    }

    @Test
    public void readerGetsThePayloadThatTheHostServes() {
        NfcAdapter adapter = nfc();
        // Non-ASCII characters check that the payload goes through UTF-8 on both sides without
        // change.
        String invite = "{\"room\":\"Café ☃\"}";
        assertTrue(GunShootoutNfcBridge.startHosting(activity, invite, host));
        assertTrue(GunShootoutNfcBridge.startReading(activity, reader));
        assertTrue(shadowOf(adapter).isInReaderMode());
        // Reading stopped hosting here; the other phone's service still holds the invite.
        GunShootoutHostApduService.setPayload(invite);
        // The tapped phone answers with the real service, so the reader parses a frame that the
        // host code built.
        NfcTestShadows.OtherPhone.card = command -> service.processCommandApdu(command, null);
        shadowOf(adapter).dispatchTagDiscovered(tag(TagTechnology.ISO_DEP));
        assertEquals(List.of("ready", "payload {\"room\":\"Café ☃\"}"), events);
        // Reader mode ends after a good payload, whereas after the errors in the next test it
        // stays on.
        assertFalse(shadowOf(adapter).isInReaderMode());
    }

    @Test
    public void readerReportsBadTagsAndFramesAndStaysOpen() {
        NfcAdapter adapter = nfc();
        assertTrue(GunShootoutNfcBridge.startReading(activity, reader));
        // Events: an NFC-A tag is unsupported, a lost tag and a SecurityException are both
        // read_failed, and the bare 6A80 status is invalid_payload.
        shadowOf(adapter).dispatchTagDiscovered(tag(TagTechnology.NFC_A));
        tap(adapter, null);
        NfcTestShadows.OtherPhone.card = command -> { throw new SecurityException("Tag is out of date"); };
        shadowOf(adapter).dispatchTagDiscovered(tag(TagTechnology.ISO_DEP));
        tap(adapter, GunShootoutNfcBridge.hexToBytes("6A80"));
        // A header differing in its last byte, a length of 2 with one byte, a zero length, and a
        // lone C3 byte that is not complete UTF-8 are each invalid_payload.
        tap(adapter, GunShootoutNfcBridge.hexToBytes("47534E32000141" + "9000"));
        tap(adapter, GunShootoutNfcBridge.hexToBytes("47534E31000241" + "9000"));
        tap(adapter, GunShootoutNfcBridge.hexToBytes("47534E31000000" + "9000"));
        tap(adapter, GunShootoutNfcBridge.hexToBytes("47534E310001C3" + "9000"));
        assertEquals(List.of("unsupported_tag", "read_failed", "read_failed", "invalid_payload", "invalid_payload",
                "invalid_payload", "invalid_payload", "invalid_payload"), events);
        assertTrue(shadowOf(adapter).isInReaderMode());
        // A well-formed one-byte frame still reads after all those failures, so errors do not
        // close the reader.
        tap(adapter, GunShootoutNfcBridge.hexToBytes("47534E31000141" + "9000"));
        assertEquals("payload A", events.get(events.size() - 1));

        assertTrue(GunShootoutNfcBridge.startReading(activity, reader));
        GunShootoutNfcBridge.stopReading(activity);
        assertFalse(shadowOf(adapter).isInReaderMode());
        // After stopReading a dispatched tag reaches no callback, so the last event stays "payload
        // A".
        tap(adapter, GunShootoutNfcBridge.hexToBytes("47534E31000142" + "9000"));
        assertEquals("payload A", events.get(events.size() - 1));

        // Without the NFC feature, startReading still returns true but reports reader_start_failed
        // through the callback.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, false);
        assertTrue(GunShootoutNfcBridge.startReading(activity, reader));
        assertEquals("reader_start_failed", events.get(events.size() - 1));
    }

    @Test
    public void hostingChecksPayloadBoundsAndRouting() {
        nfc();
        // Each "€" is three UTF-8 bytes, so 64 of them make a 192-byte payload: 4 header bytes + 2
        // length bytes + 192 + 2 status bytes come back, while one more byte (193) is refused.
        assertTrue(GunShootoutNfcBridge.startHosting(activity, "€".repeat(64), host));
        assertEquals(4 + 2 + 192 + 2, select(SELECT).length() / 2);
        assertFalse(GunShootoutNfcBridge.startHosting(activity, "€".repeat(64) + "x", host));
        // A refused startHosting also stops serving the previous invite.
        assertEquals("6A80", select(SELECT));
        assertFalse(GunShootoutNfcBridge.startHosting(activity, "", host));
        assertFalse(GunShootoutNfcBridge.startHosting(activity, null, host));
        // Refused payloads return false without calling the host callback.
        assertEquals(List.of("ready"), events);

        // A SELECT without Le is accepted; one with another Le or Lc is not.
        assertTrue(GunShootoutNfcBridge.startHosting(activity, "A", host));
        // The answer is the header, length 0001, the single byte of "A" and 9000.
        assertEquals("47534E310001419000", select("00A4040009F047554E53484F4F54"));
        assertEquals("6A82", select("00A4040009F047554E53484F4F5401"));
        // An eight-byte AID that is only a prefix of the real one is not matched.
        assertEquals("6A82", select("00A4040008F047554E53484F4F"));

        // When routing is refused, startHosting still returns true but reports host_routing_failed
        // instead of ready; when routing throws, it reports host_start_failed.
        NfcTestShadows.Routing.refuse = true;
        assertTrue(GunShootoutNfcBridge.startHosting(activity, "A", host));
        NfcTestShadows.Routing.failure = new IllegalStateException("routing table full");
        assertTrue(GunShootoutNfcBridge.startHosting(activity, "A", host));
        assertEquals(List.of("ready", "ready", "host host_routing_failed",
                "host host_start_failed"), events);
        // After a routing exception the service no longer serves the invite.
        assertEquals("6A80", select(SELECT));
    }

    @Test
    public void supportChecksFollowTheDevice() {
        NfcAdapter adapter = nfc();
        assertTrue(GunShootoutNfcBridge.isSupported(activity));
        assertTrue(GunShootoutNfcBridge.isEnabled(activity));
        assertTrue(GunShootoutNfcBridge.canHost(activity));
        // A disabled adapter stops both roles, with false and no callback, while canHost depends
        // only on the host-card-emulation feature.
        shadowOf(adapter).setEnabled(false);
        assertFalse(GunShootoutNfcBridge.isEnabled(activity));
        assertTrue(GunShootoutNfcBridge.canHost(activity));
        assertFalse(GunShootoutNfcBridge.startHosting(activity, "A", host));
        assertFalse(GunShootoutNfcBridge.startReading(activity, reader));
        shadowOf(adapter).setEnabled(true);
        shadowOf(activity.getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION, false);
        // Without that feature, hosting is refused even though NFC is on.
        assertFalse(GunShootoutNfcBridge.canHost(activity));
        assertFalse(GunShootoutNfcBridge.startHosting(activity, "A", host));
        assertTrue(events.isEmpty());
    }

    @Test
    public void withoutAnAdapterNothingStarts() {
        // With no NFC hardware every check is false, and neither start calls a callback.
        assertFalse(GunShootoutNfcBridge.isSupported(activity));
        assertFalse(GunShootoutNfcBridge.isEnabled(activity));
        assertFalse(GunShootoutNfcBridge.canHost(activity));
        assertFalse(GunShootoutNfcBridge.startHosting(activity, "A", host));
        assertFalse(GunShootoutNfcBridge.startReading(activity, reader));
        assertTrue(events.isEmpty());
    }
}
