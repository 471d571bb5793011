/*
 * Keeps the temperature and humidity readings by reference and derives a dew point from them only
 * when update is called, so it has to be called again after either one changes.
 */
package app.lib.model.weather.core.part;

import app.lib.model.value.NumericValue;

/**
 * Dew point in °C, computed by update() from temperature and relative humidity (Magnus formula).
 */
public final class DewPointValue extends NumericValue {
    private final NumericValue temperature;
    private final NumericValue humidity;

    public DewPointValue(NumericValue temperature, NumericValue humidity) {
        this.temperature = temperature;
        this.humidity = humidity;
    }

    public void update() {
        float t = temperature.getValue();
        float rh = humidity.getValue();
        // Humidity of 0 or below is rejected because the logarithm of 0 or of a negative number
        // has no finite value.
        if (Float.isNaN(t) || Float.isNaN(rh) || rh <= 0f) {
            value = Float.NaN;
            return;
        }
        // For t = 20 and rh = 50: g = ln 0.5 + 352.4 / 263.12 = -0.693 + 1.339 = 0.646, and the
        // dew point is 243.12 * 0.646 / (17.62 - 0.646), about 9.3 °C.
        double g = Math.log(rh / 100.0) + 17.62 * t / (243.12 + t);
        value = (float) (243.12 * g / (17.62 - g));
    }
}
