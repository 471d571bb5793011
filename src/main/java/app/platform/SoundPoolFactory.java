/*
 * Gathers static platform helpers (an API level check, heap headroom and dp to pixel conversion).
 * Through the shared instance, it builds SoundPool objects, choosing the way to build them by API
 * level.
 */
package app.platform;

import android.media.AudioAttributes;
import android.media.SoundPool;
import android.content.res.Resources;
import android.os.Build;

/**
 * Platform checks and the SoundPool factory the sound players share.
 */
public class SoundPoolFactory {
    public static final SoundPoolFactory instance = new SoundPoolFactory();

    /** Whether background work (scheduled weather downloads) may be queued on this device. */
    public static boolean enabled = true;

    /**
     * AlarmManager.setExact() exists from KitKat on; before it set() was already exact.
     */
    public static boolean isExactAlarmSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /** Megabytes the Java heap can still grow by. */
    public static long getAvailableMb() {
        Runtime runtime = Runtime.getRuntime();
        long used = runtime.totalMemory() - runtime.freeMemory();
        // Headroom = max − (total − free). For example, max 256 MB, total 100 MB and free 40 MB
        // give 256 − 60 = 196.
        return (runtime.maxMemory() - used) / (1024 * 1024);
    }

    /**
     * streamType is one of AudioManager.STREAM_*; quality is ignored by the platform.
     */
    @SuppressWarnings("deprecation")
    public SoundPool create(int maxStreams, int streamType, int quality) {
        // Before Lollipop, the stream-type constructor is the only way. From Lollipop on, the
        // stream type is mapped to audio attributes and quality is not passed at all.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return new SoundPool(maxStreams, streamType, quality);
        }
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setLegacyStreamType(streamType)
                .build();
        return new SoundPool.Builder()
                .setMaxStreams(maxStreams)
                .setAudioAttributes(attributes)
                .build();
    }

    /**
     * Density-independent pixels (dp) to pixels of this screen.
     */
    public static int convert(int dp) {
        // Rounds to the nearest pixel using the system display metrics: 3 dp at density 1.5 gives
        // 4.5, which rounds to 5.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
