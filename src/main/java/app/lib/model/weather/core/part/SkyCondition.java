/*
 * Holds one sky reading as string values plus a cloud transition, and turns the cloud strings into
 * numbers for drawing. readJson clears everything, then fills clouds, precipitation, thunderstorm
 * and fog from their sub-objects. toJson writes the same four keys back, skips any whose value
 * yields null, and writes nothing when hasValue is false. nextClouds and transitionPhase never
 * pass through JSON: callers set them directly, and clear resets them. WaterCondition and
 * WeatherParams share the static object and put helpers.
 */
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
    /** The cloud cover the sky is turning into (same as clouds when nothing changes). */
    public final StringValue nextClouds = new StringValue();
    /** How far the sky has turned from clouds to nextClouds, 0..1. */
    public float transitionPhase;

    /** Cloud cover 0 (clear) .. 1 (overcast), mixed towards the next cover by the phase. */
    public float getCloudiness() {
        // Example: clouds fair (0.25), nextClouds overcast (1) and phase 0.4 give 0.25 + 0.75 ×
        // 0.4 = 0.55. With phase 0, or with equal covers, the result stays 0.25.
        float now = cloudinessOf(clouds.getValue());
        String next = nextClouds.getValue();
        // No next cover means no transition, whatever transitionPhase holds.
        if (next == null) {
            return now;
        }
        return now + (cloudinessOf(next) - now) * transitionPhase;
    }

    public float getTransitionPhase() {
        return transitionPhase;
    }

    /**
     * Reads the same field as getTransitionPhase.
     */
    public float getTransitionProgress() {
        return transitionPhase;
    }

    /** How much of the overcast sheet shows: 1 while overcast, fading in or out in a transition. */
    public float getOvercastTransitionPhase() {
        boolean now = "overcast".equals(clouds.getValue());
        String next = nextClouds.getValue();
        // A missing next cover counts as staying the same, so the sheet is then fully on or fully
        // off.
        boolean then = next == null ? now : "overcast".equals(next);
        if (now == then) {
            return now ? 1f : 0f;
        }
        // Overcast clearing at phase 0.3 shows 0.7 of the sheet; turning overcast at phase 0.3
        // shows 0.3.
        return now ? 1f - transitionPhase : transitionPhase;
    }

    /** Cloud cover of a clouds value: clear 0, fair .25, partlyCloudy .5, mostlyCloudy .75, overcast 1. */
    public static float cloudinessOf(String cloudsValue) {
        // Null, "clear" and any unknown string all map to 0.
        if (cloudsValue == null) {
            return 0f;
        }
        switch (cloudsValue) {
            case "fair":
                return 0.25f;
            case "partlyCloudy":
                return 0.5f;
            case "mostlyCloudy":
                return 0.75f;
            case "overcast":
                return 1f;
            default:
                return 0f;
        }
    }

    public boolean isThunderstorm() {
        return "yes".equals(thunderstorm.getValue());
    }

    @Override
    public boolean hasValue() {
        // Thunderstorm or fog alone does not count, so a reading with only those makes toJson
        // return null.
        return clouds.hasValue() || precipitation.isProvided();
    }

    @Override
    public void clear() {
        clouds.clear();
        precipitation.clear();
        thunderstorm.clear();
        fog.clear();
        nextClouds.clear();
        transitionPhase = 0f;
    }

    public void assign(SkyCondition other) {
        clouds.assign(other.clouds);
        precipitation.assign(other.precipitation);
        thunderstorm.assign(other.thunderstorm);
        fog.assign(other.fog);
        nextClouds.assign(other.nextClouds);
        transitionPhase = other.transitionPhase;
    }

    public void readJson(JsonObject json) {
        // Clearing first leaves keys that are missing from json in their cleared state, and it
        // also drops any transition in progress.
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

    /**
     * Returns the member only when it is a JSON object. A missing key, a primitive or an array
     * gives null.
     */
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
