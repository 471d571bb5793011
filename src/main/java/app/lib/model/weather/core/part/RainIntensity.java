/*
 * Maps a precipitation intensity key to a shared Preset that holds the rain streaks' alpha factor:
 * light 0.5, regular 0.75, heavy 1. Other keys get null.
 */
package app.lib.model.weather.core.part;

import java.util.HashMap;

/** How the rain looks for each intensity of Precipitation: the rain streaks' alpha factor. */
public final class RainIntensity {
    public static final HashMap<String, Preset> presets = new HashMap<>();

    static {
        presets.put("light", new Preset(0.5f));
        presets.put("regular", new Preset(0.75f));
        presets.put("heavy", new Preset(1f));
    }

    private RainIntensity() {
    }

    /**
     * Immutable; one instance per intensity key.
     */
    public static final class Preset {
        public final float alphaFactor;

        public Preset(float alphaFactor) {
            this.alphaFactor = alphaFactor;
        }
    }
}
