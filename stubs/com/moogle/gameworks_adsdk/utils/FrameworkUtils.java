// Stand-in for the channel SDK's framework utilities (outside code, not here).
package com.moogle.gameworks_adsdk.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FrameworkUtils {
    /**
     * Reads the whole stream as UTF-8 text.
     */
    public static String StreamToString(InputStream stream) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = stream.read(chunk)) != -1) {
            buffer.write(chunk, 0, n);
        }
        return buffer.toString("UTF-8");
    }
}
