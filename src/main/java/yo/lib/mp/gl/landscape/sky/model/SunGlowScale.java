/*
 * Holds a shared interpolator from sun altitude to glow scale: 1.4 at the horizon, 1 at 20°, 0.8
 * at 60°.
 */
package yo.lib.mp.gl.landscape.sky.model;

import rs.lib.mp.math.FloatInterpolator;

/** The glow is widest near the horizon, where the light goes through more air. */
public final class SunGlowScale {
    public static final FloatInterpolator interpolator = new FloatInterpolator(
            new float[]{0f, 20f, 60f},
            new float[]{1.4f, 1f, 0.8f});

    private SunGlowScale() {
    }
}
