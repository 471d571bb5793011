/*
 * Carries the flags of one sky change. The model can set several at once (apply() sets all,
 * skyChanged and astro together), and listeners test each flag to redo only that part.
 */
package yo.lib.mp.gl.landscape.sky.model;

import app.weather.thunder.ContextDelta;

/**
 * What changed in a {@link SkyModel}: the payload of its onChange. {@code all} after apply() of new
 * geometry, {@code contextDelta} when the landscape context changed (time, weather, light...),
 * {@code astro} when the sun or moon moved, {@code skyChanged} when the sky colours changed.
 */
public final class SkyDelta {
    public boolean all;
    /**
     * Null for apply() and alpha fades.
     */
    public ContextDelta contextDelta;
    public boolean astro;
    public boolean skyChanged;

    @Override
    public String toString() {
        return "all=" + all + ", astro=" + astro + ", skyChanged=" + skyChanged + ", context=" + contextDelta;
    }
}
