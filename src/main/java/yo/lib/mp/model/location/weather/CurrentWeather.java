/*
 * Holds one Weather instance for its whole life and copies new values into it, so references to
 * weather stay valid; loaded records whether the last set passed a value.
 */
package yo.lib.mp.model.location.weather;

import app.lib.model.weather.core.Weather;

/** A location's weather now, once loaded. */
public final class CurrentWeather {
    public final Weather weather = new Weather();
    private boolean loaded;

    public boolean isLoaded() {
        return loaded;
    }

    /** Takes a copy of the weather; null clears it. */
    public void set(Weather value) {
        loaded = value != null;
        if (value != null) {
            weather.copyFrom(value);
        }
    }
}
