// Plain stand-in of the host platform: closing streams quietly.
package com.kingdee.bos.ctrl.common.util;

import java.io.Closeable;
import java.io.IOException;

public class StreamUtil {

    /** Closes the stream, ignoring a failure to close it; null is ignored. */
    public static void closeStream(Closeable stream) {
        if (stream == null) {
            return;
        }
        try {
            stream.close();
        } catch (IOException e) {
            // nothing to do
        }
    }
}
