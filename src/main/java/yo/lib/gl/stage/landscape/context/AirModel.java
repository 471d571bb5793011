/*
 * Turns viewing distance and visibility into how much mist colour covers an object. computeMistK
 * gives a coefficient per metre, distanceAirAlpha turns it into a 0..1 share by exponential
 * falloff, and distanceMistCover packs that share as alpha over the mist colour; color and
 * visibilityM are read on every call.
 */
package yo.lib.gl.stage.landscape.context;

/**
 * Air between the viewer and an object: the farther away and the lower the visibility,
 * the more the object takes the mist colour.
 */
public final class AirModel {
    public static final float DEFAULT_VISIBILITY_M = 20000f;

    public int color = 0xc8d2dc;
    public float visibilityM = DEFAULT_VISIBILITY_M;

    public int getMistColor() {
        return color;
    }

    /** Mist coefficient per metre for a visibility in metres (NaN: default visibility). */
    public static float computeMistK(float visibilityM) {
        if (Float.isNaN(visibilityM) || visibilityM <= 0f) {
            visibilityM = DEFAULT_VISIBILITY_M;
        }
        // Koschmieder: contrast falls to 2% at the visibility distance.
        return 3.912f / visibilityM;
    }

    /** Share (0..1) of air colour in front of an object at this distance in metres. */
    public float distanceAirAlpha(float distanceM) {
        if (Float.isNaN(distanceM) || distanceM <= 0f) {
            return 0f;
        }
        // With the default 20000 m, k is about 0.000196 per metre, so at 5000 m the share is 1 -
        // e^-0.978, about 0.62.
        return (float) (1.0 - Math.exp(-computeMistK(visibilityM) * distanceM));
    }

    /** The mist colour (ARGB) in front of an object at this distance. */
    public int distanceMistCover(float distanceM) {
        // A share of 0.62 becomes alpha 159; the top byte of color is dropped.
        int alpha = Math.round(distanceAirAlpha(distanceM) * 255f);
        return (alpha << 24) | (color & 0xffffff);
    }
}
