/*
 * mode null means precipitation is not provided, while "no" means it is provided and nothing
 * falls; isProvided, isFalling and getDensity build on that difference. readJson clears first and
 * takes only string fields. toJson writes nothing without a mode. Density comes from the shared
 * intensity table, and a missing or unknown intensity is looked up as "regular".
 */
package app.lib.model.weather.core.part;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonElementKt;
import kotlinx.serialization.json.JsonObject;
import kotlinx.serialization.json.JsonPrimitive;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What falls from the sky: mode "no", "rain", "snow", "hail" or "sleet", and intensity "light",
 * "regular" or "heavy". {"mode": ..., "intensity": ...} on the server.
 */
public final class Precipitation {
    public String mode;
    public String intensity;

    public boolean isProvided() {
        return mode != null;
    }

    public boolean isRain() {
        return "rain".equals(mode);
    }

    /**
     * Each of these checks matches one mode exactly; "hail" has no check of its own.
     */
    public boolean isSnow() {
        return "snow".equals(mode);
    }

    public boolean isSleet() {
        return "sleet".equals(mode);
    }

    /** How dense the fall is for its intensity, 0..1 (see PrecipitationIntensity); 0 when nothing falls. */
    public float getDensity() {
        // When nothing falls the density is 0 whatever the intensity, e.g. mode "no" with
        // intensity "heavy".
        if (!isFalling()) {
            return 0f;
        }
        Float d = intensity == null ? null : PrecipitationIntensity.densities.get(intensity);
        // For example, mode "rain" with a missing or unlisted intensity gets the density listed
        // for "regular".
        return d != null ? d : PrecipitationIntensity.densities.get("regular");
    }

    public boolean isFalling() {
        return mode != null && !"no".equals(mode);
    }

    public String getIntensity() {
        return intensity;
    }

    public void clear() {
        mode = null;
        intensity = null;
    }

    public void assign(Precipitation p) {
        mode = p.mode;
        intensity = p.intensity;
    }

    public void readJson(JsonObject json) {
        clear();
        if (json == null) return;
        // A field that is missing or not a string reads as null, so without a string mode
        // isProvided stays false.
        mode = text(json, "mode");
        intensity = text(json, "intensity");
    }

    public JsonElement toJson() {
        if (mode == null) return null;
        Map<String, JsonElement> map = new LinkedHashMap<>();
        map.put("mode", JsonElementKt.JsonPrimitive(mode));
        // A null intensity is left out rather than written as null.
        if (intensity != null) map.put("intensity", JsonElementKt.JsonPrimitive(intensity));
        return new JsonObject(map);
    }

    /**
     * Package-private helper: returns a string primitive's content, and null for anything else.
     */
    static String text(JsonObject json, String key) {
        JsonElement e = json.get(key);
        return e instanceof JsonPrimitive && ((JsonPrimitive) e).isString() ? ((JsonPrimitive) e).getContent() : null;
    }

    @Override
    public String toString() {
        // Prints "rain heavy", "snow", or "null" when nothing is set.
        return intensity == null ? String.valueOf(mode) : mode + " " + intensity;
    }
}
