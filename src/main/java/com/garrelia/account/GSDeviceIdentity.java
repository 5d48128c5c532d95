/*
 * Returns a random per-install id of 32 lowercase hex characters, kept in the no-backup files
 * directory through AtomicFile so that a partial write is not read back. The method is
 * synchronized so concurrent first calls do not each create an id. Any failure gives "".
 */
package com.garrelia.account;

import android.content.Context;
import android.util.AtomicFile;

import androidx.annotation.Keep;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

@Keep
public final class GSDeviceIdentity {
    private GSDeviceIdentity() {}

    public static synchronized String getId(Context context) {
        if (context == null) return "";
        AtomicFile file = new AtomicFile(new File(context.getNoBackupFilesDir(),
                "torbefen-device-id-v1"));
        try {
            // AtomicFile's backup file counts as present because readFully restores it. A file
            // that is too long or does not match the pattern gives "" and is never replaced.
            if (file.getBaseFile().exists()
                    || new File(file.getBaseFile().getPath() + ".bak").exists()) {
                if (file.getBaseFile().length() > 64) return "";
                String value = new String(file.readFully(), StandardCharsets.US_ASCII);
                return value.matches("[0-9a-f]{32}") ? value : "";
            }
            // A random UUID such as 8-4-4-4-12 lowercase hex loses its four hyphens, going from 36
            // to 32 characters, which matches the read-side pattern.
            String value = UUID.randomUUID().toString().replace("-", "");
            FileOutputStream output = null;
            try {
                output = file.startWrite();
                output.write(value.getBytes(StandardCharsets.US_ASCII));
                file.finishWrite(output);
                return value;
            } catch (Exception e) {
                // Discards the partial write so that the next call starts fresh.
                if (output != null) file.failWrite(output);
                return "";
            }
        } catch (Exception e) {
            return "";
        }
    }
}
