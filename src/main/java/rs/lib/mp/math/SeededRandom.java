/*
 * Wraps java.util.Random seeded from the float's bit pattern, so the same float always gives the
 * same sequence, while 0f and -0f give different ones.
 */
package rs.lib.mp.math;

import java.util.Random;

/** Random numbers repeatable from a float seed. */
public final class SeededRandom {
    private final Random random;

    public SeededRandom(float seed) {
        random = new Random(Float.floatToIntBits(seed));
    }

    /** Uniform in [0, 1). */
    public float nextFloat() {
        return random.nextFloat();
    }
}
