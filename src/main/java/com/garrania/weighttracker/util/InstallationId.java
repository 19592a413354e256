/*
 * Returns a random UUID string stored in a file named INSTALLATION in the app's files directory.
 * The file is written on the first call and the value is cached in memory afterwards, so the ID
 * stays the same while that file exists.
 */
package com.garrania.weighttracker.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

public class InstallationId {
    private static String cachedId = null;


    /**
     * Returns a random ID kept in the app's files, creating it on first use.
     */
    public synchronized static String getInstallationId(Context context) {
        if (cachedId == null) {
            File installation = new File(context.getFilesDir(), "INSTALLATION");
            try {
                if (!installation.exists())
                    writeUuid(installation);
                cachedId = readFile(installation);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return cachedId;
    }

    private static String readFile(File installation) throws IOException {
        RandomAccessFile f = new RandomAccessFile(installation, "r");
        byte[] bytes = new byte[(int) f.length()];
        f.readFully(bytes);
        f.close();
        // Uses the default charset, as getBytes does in writeUuid, so the 36 ASCII characters of
        // the UUID read back unchanged.
        return new String(bytes);
    }

    private static void writeUuid(File installation) throws IOException {
        FileOutputStream out = new FileOutputStream(installation);
        String id = UUID.randomUUID().toString();
        out.write(id.getBytes());
        out.close();
    }
}
