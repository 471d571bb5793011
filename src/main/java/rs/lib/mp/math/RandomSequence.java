/*
 * Draws over a sliding window. next picks uniformly among the indices not in recent, then appends
 * the pick and drops the oldest entry when the window is full. The window persists between calls,
 * so one instance yields one continuing sequence.
 */
package rs.lib.mp.math;

import java.util.Random;

/**
 * Random indices 0..count-1 that don't repeat any of the last {@code memory} picks (at most
 * count-1 of them, so memory = count draws every index once before any comes back). A seed makes
 * the sequence repeatable; NaN seeds from the clock.
 */
public final class RandomSequence {
    private final int count;
    private final int memory;
    private final Random random;
    private final int[] recent;
    private int recentSize;

    public RandomSequence(int count, int memory) {
        this(count, memory, Float.NaN);
    }

    public RandomSequence(int count, int memory, float seed) {
        this.count = count;
        // Capping at count-1 leaves at least one free index, so next always finds one; a count of
        // 0 or less gives memory 0.
        this.memory = Math.max(0, Math.min(memory, count - 1));
        // floatToIntBits makes equal float seeds give equal sequences.
        this.random = Float.isNaN(seed) ? new Random() : new Random(Float.floatToIntBits(seed));
        this.recent = new int[this.memory];
    }

    public int next() {
        if (count <= 0) {
            throw new IllegalStateException("empty sequence");
        }
        // recentSize stays below count, so the bound is positive. Example: count 4 with 2 recent
        // picks gives k in 0..1.
        int k = random.nextInt(count - recentSize);
        int index = -1;
        // the k-th index not among the recent ones
        for (int i = 0; i < count; i++) {
            if (isRecent(i)) {
                continue;
            }
            if (k-- == 0) {
                index = i;
                break;
            }
        }
        if (memory > 0) {
            // When the window is full, the oldest pick at recent[0] is dropped by shifting the
            // rest left.
            if (recentSize == memory) {
                System.arraycopy(recent, 1, recent, 0, memory - 1);
                recentSize--;
            }
            recent[recentSize++] = index;
        }
        return index;
    }

    private boolean isRecent(int index) {
        for (int i = 0; i < recentSize; i++) {
            if (recent[i] == index) {
                return true;
            }
        }
        return false;
    }
}
