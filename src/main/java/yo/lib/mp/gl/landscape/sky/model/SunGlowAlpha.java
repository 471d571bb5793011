/*
 * Holds a shared interpolator from sun altitude to glow alpha: 0 at −3°, 0.5 at the horizon, 1 at
 * 40°.
 */
package yo.lib.mp.gl.landscape.sky.model;

import rs.lib.mp.math.FloatInterpolator;

/** The glow around the sun: none once it is below the horizon, strongest when it is high. */
public final class SunGlowAlpha {
    public static final FloatInterpolator interpolator = new FloatInterpolator(
            new float[]{-3f, 0f, 10f, 40f},
            new float[]{0f, 0.5f, 0.8f, 1f});

    private SunGlowAlpha() {
    }
}
