package app.lib.model.weather.core.part;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonElementKt;
import kotlinx.serialization.json.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

import app.lib.model.value.Reading;
import app.lib.model.value.StringValue;

/**
 * The sky: cloud cover ("clear", "fair", "partlyCloudy", "mostlyCloudy", "overcast"),
 * precipitation, thunderstorm ("yes"/"no") and fog ("fog", "mist"). Server form:
 * {"clouds": {"value": ...}, "precipitation": {...}, "thunderstorm": {"value": ...},
 * "fog": {"value": ...}}.
 */
public final class SkyCondition extends Reading {
    public final StringValue clouds = new StringValue();
    public final Precipitation precipitation = new Precipitation();
    public final StringValue thunderstorm = new StringValue();
    public final StringValue fog = new StringValue();

    public boolean isThunderstorm() {
        return "yes".equals(thunderstorm.getValue());
    }

    @Override
    public boolean hasValue() {
        return clouds.hasValue() || precipitation.isProvided();
    }

    @Override
    public void clear() {
        clouds.clear();
        precipitation.clear();
        thunderstorm.clear();
        fog.clear();
    }

    public void assign(SkyCondition other) {
        clouds.assign(other.clouds);
        precipitation.assign(other.precipitation);
        thunderstorm.assign(other.thunderstorm);
        fog.assign(other.fog);
    }

    public void readJson(JsonObject json) {
        clear();
        if (json == null) return;
        clouds.readJson(object(json, "clouds"));
        precipitation.readJson(object(json, "precipitation"));
        thunderstorm.readJson(object(json, "thunderstorm"));
        fog.readJson(object(json, "fog"));
    }

    public JsonElement toJson() {
        if (!hasValue()) return null;
        Map<String, JsonElement> map = new LinkedHashMap<>();
        put(map, "clouds", clouds.toJson());
        put(map, "precipitation", precipitation.toJson());
        put(map, "thunderstorm", thunderstorm.toJson());
        put(map, "fog", fog.toJson());
        return new JsonObject(map);
    }

    static JsonObject object(JsonObject json, String key) {
        JsonElement e = json.get(key);
        return e instanceof JsonObject ? (JsonObject) e : null;
    }

    static void put(Map<String, JsonElement> map, String key, JsonElement value) {
        if (value != null) map.put(key, value);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("clouds: ").append(clouds).append("\nprecipitation: ").append(precipitation);
        if (thunderstorm.hasValue()) sb.append("\nthunderstorm: ").append(thunderstorm);
        if (fog.hasValue()) sb.append("\nfog: ").append(fog);
        return sb.toString();
    }
}
