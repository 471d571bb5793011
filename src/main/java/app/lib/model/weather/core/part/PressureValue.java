package app.lib.model.weather.core.part;

import app.lib.model.value.NumericValue;

/**
 * Air pressure in hPa.
 */
public final class PressureValue extends NumericValue {
}
