/*
 * Copies a file byte for byte, reading and writing in 8 KB chunks.
 */
package com.mivelio.qianmi.model.utils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    /**
     * Copies the file at sFrom to sTo, replacing sTo.
     */
    public static void copyFile(String sFrom, String sTo) throws IOException {
        // try-with-resources closes both streams even when a read or write throws. Opening the
        // output truncates an existing sTo first, so a copy that fails partway can leave it partly
        // written.
        try (InputStream in = new FileInputStream(sFrom); OutputStream out = new FileOutputStream(sTo)) {
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
        }
    }
}
