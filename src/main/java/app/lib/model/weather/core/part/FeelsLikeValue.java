/*
 * Keeps the temperature, humidity and wind by reference, and also owns a separate reported reading
 * that callers fill through getReported. update copies the reported value when there is one and
 * otherwise computes a value from the inputs, so it has to run again after any of them changes.
 * clear and assign cover both the value and the reported reading.
 */
package app.lib.model.weather.core.part;

import app.lib.model.value.NumericValue;

/**
 * The temperature it feels like, in °C. The server's reported value wins; without one it is
 * computed by update(): wind chill at 10 °C or below with wind over 4.8 km/h, the heat index at
 * 27 °C or above with humidity of 40 % or more, else the air temperature.
 */
public final class FeelsLikeValue extends NumericValue {
    private final NumericValue temperature;
    private final NumericValue humidity;
    private final WeatherParams wind;
    private final NumericValue reported = new NumericValue();

    public FeelsLikeValue(NumericValue temperature, NumericValue humidity, WeatherParams wind) {
        this.temperature = temperature;
        this.humidity = humidity;
        this.wind = wind;
    }

    public NumericValue getReported() {
        return reported;
    }

    public void update() {
        if (reported.hasValue()) {
            value = reported.getValue();
            return;
        }
        float t = temperature.getValue();
        if (Float.isNaN(t)) {
            value = Float.NaN;
            return;
        }
        // The speed is multiplied by 3.6, the m/s to km/h factor; 5 gives 18 km/h. With no wind
        // reading the air counts as calm, so wind chill never applies.
        float kmh = wind.speed.hasValue() ? wind.speed.getValue() * 3.6f : 0f;
        float rh = humidity.getValue();
        // Wind chill example: t = 0 at 18 km/h gives v = 18^0.16, about 1.588, and 13.12 - 11.37 *
        // 1.588, about -4.9 °C.
        if (t <= 10f && kmh > 4.8f) {
            double v = Math.pow(kmh, 0.16);
            value = (float) (13.12 + 0.6215 * t - 11.37 * v + 0.3965 * t * v);
        } else if (t >= 27f && !Float.isNaN(rh) && rh >= 40f) {
            // The heat index is worked out in °F and converted back. For 30 °C (86 °F) at 50 %
            // humidity it gives about 87.9 °F, about 31.1 °C.
            double f = t * 9.0 / 5.0 + 32.0;
            double hi = -42.379 + 2.04901523 * f + 10.14333127 * rh - 0.22475541 * f * rh
                    - 0.00683783 * f * f - 0.05481717 * rh * rh + 0.00122874 * f * f * rh
                    + 0.00085282 * f * rh * rh - 0.00000199 * f * f * rh * rh;
            value = (float) ((hi - 32.0) * 5.0 / 9.0);
        } else {
            // Covers cold calm air, the range between 10 and 27 °C, and heat with dry air or no
            // humidity reading, e.g. 20 °C in any wind stays 20.
            value = t;
        }
    }

    @Override
    public void clear() {
        super.clear();
        // Also empties the reported reading, so the next update computes a value instead of
        // copying a stale one.
        reported.clear();
    }

    public void assign(FeelsLikeValue other) {
        value = other.value;
        reported.assign(other.reported);
    }
}
