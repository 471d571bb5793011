/*
 * Maps a precipitation intensity key to a fall density: light 0.3, regular 0.6, heavy 1. Any other
 * key gets null from the map.
 */
package app.lib.model.weather.core.part;

import java.util.HashMap;

/** Density of the falling rain or snow (0..1) for each intensity of Precipitation. */
public final class PrecipitationIntensity {
    public static final HashMap<String, Float> densities = new HashMap<>();

    static {
        densities.put("light", 0.3f);
        densities.put("regular", 0.6f);
        densities.put("heavy", 1f);
    }

    private PrecipitationIntensity() {
    }
}
