/*
 * Logs debug timings: each mark, or stopping the shared Section, logs the microseconds since the
 * previous mark and restarts the clock, so the first mark measures from when the profiler was
 * created.
 */
package rs.lib.mp.debug;

import rs.lib.mp.Log2;

/**
 * Debug timing marks: each mark logs the time since the previous one.
 */
public final class Profiler {
    public static final Profiler instance = new Profiler();

    private long lastMarkNs = System.nanoTime();

    private final Section current = new Section();

    private Profiler() {
    }

    /** The section being timed: the span since the last mark. */
    public Section getCurrent() {
        return current;
    }

    public final class Section {
        /** Ends the section, logging its time. */
        public void stop() {
            doMark("section stop");
        }
    }

    public static void mark(String label) {
        instance.doMark(label);
    }

    /**
     * Synchronized so that marks from several threads read and reset lastMarkNs one at a time; the
     * integer division drops any sub-microsecond remainder.
     */
    private synchronized void doMark(String label) {
        long now = System.nanoTime();
        long elapsedUs = (now - lastMarkNs) / 1000;
        lastMarkNs = now;
        Log2.debug("Profiler: " + label + " +" + elapsedUs + "us");
    }
}
