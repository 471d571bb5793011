/*
 * Wraps one water temperature reading in the Reading contract: it has a value exactly when the
 * temperature does, and clear and assign act on that single field.
 */
package app.lib.model.weather.core.part;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import java.util.Collections;

import app.lib.model.value.NumericValue;
import app.lib.model.value.Reading;

/**
 * Water near the location: {"temperature": {"value": °C}} on the server.
 */
public final class WaterCondition extends Reading {
    public final NumericValue temperature = new NumericValue();

    @Override
    public boolean hasValue() {
        return temperature.hasValue();
    }

    @Override
    public void clear() {
        temperature.clear();
    }

    public void assign(WaterCondition other) {
        temperature.assign(other.temperature);
    }

    public void readJson(JsonObject json) {
        // A null json, a missing key or a non-object member all pass null to the temperature's
        // readJson. Unlike the other readings, no clear() runs first.
        temperature.readJson(json == null ? null : SkyCondition.object(json, "temperature"));
    }

    public JsonElement toJson() {
        if (!hasValue()) return null;
        return new JsonObject(Collections.singletonMap("temperature", temperature.toJson()));
    }

    @Override
    public String toString() {
        return "temperature " + temperature;
    }
}
