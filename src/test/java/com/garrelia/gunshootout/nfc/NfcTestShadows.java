package com.garrelia.gunshootout.nfc;

import android.app.Activity;
import android.content.ComponentName;
import android.nfc.cardemulation.CardEmulation;
import android.nfc.tech.IsoDep;

import java.io.IOException;
import java.util.function.UnaryOperator;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCardEmulation;
import org.robolectric.shadows.ShadowIsoDep;

/** The other phone and the card-emulation routing, as a device would answer them. */
final class NfcTestShadows {
    private NfcTestShadows() {}

    /** The tapped phone: answers each command the reader sends; null answers fail the I/O. */
    @Implements(IsoDep.class)
    public static class OtherPhone extends ShadowIsoDep {
        static UnaryOperator<byte[]> card;

        @Implementation
        @Override
        protected byte[] transceive(byte[] command) throws IOException {
            byte[] answer = card == null ? null : card.apply(command);
            if (answer == null) throw new IOException("tag lost");
            return answer;
        }
    }

    /** Routing that Android may refuse, or fail on. */
    @Implements(CardEmulation.class)
    public static class Routing extends ShadowCardEmulation {
        static boolean refuse;
        static RuntimeException failure;

        @Implementation
        @Override
        public boolean setPreferredService(Activity activity, ComponentName service) {
            if (failure != null) throw failure;
            return !refuse && super.setPreferredService(activity, service);
        }
    }
}
