/*
 * Holds the wind reading as three numeric values and converts it to and from the server's JSON
 * through the object and put helpers of SkyCondition. readJson clears all three before filling
 * them, so keys missing from json stay cleared. toJson writes speed, direction and gusts in that
 * order and leaves out any whose value yields null.
 */
package app.lib.model.weather.core.part;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

import app.lib.model.value.NumericValue;
import app.lib.model.value.Reading;

/**
 * Wind: speed and gusts in m/s, direction in degrees (where it blows from). Server form:
 * {"speed": {"value": ...}, "direction": {"value": ...}, "gusts": {"value": ...}}.
 */
public final class WeatherParams extends Reading {
    public final NumericValue speed = new NumericValue();
    public final NumericValue direction = new NumericValue();
    public final NumericValue gusts = new NumericValue();

    @Override
    public boolean hasValue() {
        // Only speed decides: direction or gusts without a speed leave the reading empty, and
        // toJson then returns null.
        return speed.hasValue();
    }

    @Override
    public void clear() {
        speed.clear();
        direction.clear();
        gusts.clear();
    }

    public void assign(WeatherParams other) {
        speed.assign(other.speed);
        direction.assign(other.direction);
        gusts.assign(other.gusts);
    }

    public void readJson(JsonObject json) {
        clear();
        if (json == null) return;
        speed.readJson(SkyCondition.object(json, "speed"));
        direction.readJson(SkyCondition.object(json, "direction"));
        gusts.readJson(SkyCondition.object(json, "gusts"));
    }

    public JsonElement toJson() {
        if (!hasValue()) return null;
        Map<String, JsonElement> map = new LinkedHashMap<>();
        SkyCondition.put(map, "speed", speed.toJson());
        SkyCondition.put(map, "direction", direction.toJson());
        SkyCondition.put(map, "gusts", gusts.toJson());
        return new JsonObject(map);
    }

    @Override
    public String toString() {
        // Gusts appear in the text only when they have a value.
        return "speed: " + speed + "\ndirection: " + direction + (gusts.hasValue() ? "\ngusts: " + gusts : "");
    }
}
