/*
 * Checks that GSDeviceIdentity.getId creates a 32-character lowercase hex id on the first call.
 * The id is kept as ASCII in a file in the no-backup directory and returned by later calls. Any
 * other file content, or a null context, gives an empty string.
 */
package com.garrelia.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GSDeviceIdentityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Calls after the first read the id from this file, so a test can write it directly.
     */
    private final File kept = new File(context.getNoBackupFilesDir(), "torbefen-device-id-v1");

    @Test
    public void firstCallMakesAnIdThatLaterCallsReturn() throws Exception {
        String id = GSDeviceIdentity.getId(context);
        assertTrue(id, id.matches("[0-9a-f]{32}"));
        assertEquals(id, new String(Files.readAllBytes(kept.toPath()), StandardCharsets.US_ASCII));
        assertEquals(id, GSDeviceIdentity.getId(context));
    }

    @Test
    public void keptFileThatIsNoValidIdGivesEmpty() throws Exception {
        kept.getParentFile().mkdirs();
        // Uppercase hex, 16 characters and 65 characters are all rejected, so both the case and
        // the exact length of 32 matter.
        for (String content : new String[] {"0123456789ABCDEF0123456789ABCDEF",
                "0123456789abcdef", "a".repeat(65)}) {
            Files.write(kept.toPath(), content.getBytes(StandardCharsets.US_ASCII));
            assertEquals(content, "", GSDeviceIdentity.getId(context));
        }
        assertEquals("", GSDeviceIdentity.getId(null));
    }
}
