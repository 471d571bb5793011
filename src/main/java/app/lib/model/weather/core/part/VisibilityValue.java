package app.lib.model.weather.core.part;

import app.lib.model.value.NumericValue;

/**
 * Reported visibility in metres.
 */
public final class VisibilityValue extends NumericValue {
}
