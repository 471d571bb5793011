/*
 * Holds a single shared instance that maps ambient luminance to rain alpha through four key
 * points, from 0.15 at darkness up to 0.8 at full light. The constructor is private, so no other
 * instance exists.
 */
package yo.lib.gl.stage.cover.rain;

import rs.lib.mp.math.FloatInterpolator;

/** Rain streaks show less against a dark scene: ambient luminance 0..1 to the rain alpha. */
final class AmbientBrightnessToRainAlphaInterpolator extends FloatInterpolator {
    static final AmbientBrightnessToRainAlphaInterpolator instance = new AmbientBrightnessToRainAlphaInterpolator();

    private AmbientBrightnessToRainAlphaInterpolator() {
        super(new float[]{0f, 0.2f, 0.6f, 1f}, new float[]{0.15f, 0.35f, 0.7f, 0.8f});
    }
}
