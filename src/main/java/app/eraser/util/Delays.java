/*
 * Lets debug builds pause worker threads on purpose, so short progress states stay on screen long
 * enough to see; other builds return at once.
 */
package app.eraser.util;

import rs.lib.mp.Config;

/** Slows the editor's background work down in debug builds, to show its progress states. */
public final class Delays {
    private Delays() {
    }

    /** Sleeps the calling (worker) thread for ms milliseconds in debug builds; does nothing else. */
    public static void delay(long ms) {
        if (!Config.debug) {
            return;
        }
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Sets the interrupt flag again so the caller can still see the interruption after
            // waking early.
            Thread.currentThread().interrupt();
        }
    }
}
