/*
 * Stream helpers: a close that logs failures instead of throwing them, and a read of a whole
 * stream as UTF-8 text.
 */
package com.yandex.auth.util;

import android.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class IoUtils {
    private static final String TAG = AuthUtils.getClassName(IoUtils.class);

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                Log.w(TAG, "Error closing io stream", e);
            }
        }
    }

    /**
     * The finally block closes the stream even when reading throws, so the caller hands over
     * ownership of it.
     */
    public static String readStream(InputStream is) throws IOException {
        try {
            String charset = "UTF-8";
            StringBuilder sb = new StringBuilder();
            InputStreamReader isr = new InputStreamReader(is, charset);

            char[] charBuffer = new char[1024];
            // read returns the number of chars filled, or -1 at end of stream, so only the first i
            // chars of the buffer are appended.
            for (int i = isr.read(charBuffer); i != -1; i = isr.read(charBuffer)) {
                sb.append(charBuffer, 0, i);
            }

            return sb.toString();
        } finally {
            IoUtils.closeQuietly(is);
        }
    }
}
