/*
 * Reports native heap use through the platform's debug API, for memory figures.
 */
package rs.lib.android.bitmap;

import android.os.Debug;

/**
 * Native memory figures.
 */
public final class ByteBufferUtil {
    private ByteBufferUtil() {
    }

    /** Bytes allocated on the native heap (bitmaps' and direct buffers' memory among them). */
    public static long getUsedMemory() {
        return Debug.getNativeHeapAllocatedSize();
    }
}
