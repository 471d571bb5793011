/*
 * Holds a shared interpolator from sun altitude to crown scale: 1.2 from −5° to 0°, falling to 0.6
 * at 90°.
 */
package yo.lib.mp.gl.landscape.sky.model;

import rs.lib.mp.math.FloatInterpolator;

/** The sun's crown grows as the sun sinks towards the horizon: scale by altitude (degrees). */
public final class SunCrownScale {
    public static final FloatInterpolator interpolator = new FloatInterpolator(
            new float[]{-5f, 0f, 10f, 30f, 90f},
            new float[]{1.2f, 1.2f, 0.9f, 0.7f, 0.6f});

    private SunCrownScale() {
    }
}
