/*
 * Holds a reported weather string, the time it was set and how long it stays valid; isExpired
 * compares the current clock with the set time plus that interval. apply raises a save flag and
 * calls validate on the weather cache, and needsSave and setNeedsSave expose the flag to whoever
 * writes the file. toJson and readJson round-trip the three data fields, but not the flag.
 */
package app.lib.model.weather.core;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonElementKt;
import kotlinx.serialization.json.JsonObject;
import kotlinx.serialization.json.JsonPrimitive;

import java.util.LinkedHashMap;
import java.util.Map;

import rs.lib.mp.time.Clock;

/**
 * The weather the user reported outside ("rain", "overcast", "partlyCloudy", "clear",
 * "thunderstorm", "snow"), kept for a chosen interval. apply() marks it for saving to
 * user_weather.json by the weather cache.
 */
public final class UserWeatherStore {
    public String weather;
    private long time;
    private long keepInterval;
    private boolean needsSave;

    public boolean isExpired() {
        // Strictly greater, so the exact end moment still counts as valid. For example, a weather
        // set at 1000 with an interval of 600000 is valid through 601000. With an interval of 0,
        // it expires right after the millisecond it was set.
        return weather == null || Clock.currentTimeMillis() > time + keepInterval;
    }

    public void setWeather(String weather) {
        this.weather = weather;
        // Setting a weather restarts the validity period but keeps the interval, which is set
        // separately.
        this.time = Clock.currentTimeMillis();
    }

    public void setKeepInterval(long ms) {
        keepInterval = ms;
    }

    public long getKeepInterval() {
        return keepInterval;
    }

    /**
     * The save flag is not copied.
     */
    public void copyFrom(UserWeatherStore other) {
        weather = other.weather;
        time = other.time;
        keepInterval = other.keepInterval;
    }

    public void clear() {
        // The save flag is left as it is.
        weather = null;
        time = 0;
        keepInterval = 0;
    }

    /** Commits the change: the cache writes it on its next save. */
    public void apply() {
        // The flag is raised before the cache is validated.
        needsSave = true;
        WeatherSettings.getCache().validate();
    }

    public boolean needsSave() {
        return needsSave;
    }

    public void setNeedsSave(boolean value) {
        needsSave = value;
    }

    public JsonObject toJson() {
        Map<String, JsonElement> map = new LinkedHashMap<>();
        // The time and the interval are always written; the weather only when one is set.
        if (weather != null) map.put("weather", JsonElementKt.JsonPrimitive(weather));
        map.put("time", JsonElementKt.JsonPrimitive(time));
        map.put("keepInterval", JsonElementKt.JsonPrimitive(keepInterval));
        return new JsonObject(map);
    }

    public void readJson(JsonObject json) {
        // Cleared first, so missing keys read back as a null weather and zero time and interval.
        clear();
        if (json == null) return;
        JsonElement w = json.get("weather");
        // Any primitive's text is taken, so a number would become the weather string.
        if (w instanceof JsonPrimitive) weather = ((JsonPrimitive) w).getContent();
        time = readLong(json, "time");
        keepInterval = readLong(json, "keepInterval");
    }

    /**
     * Reads the numbers written by toJson back through their text. A missing key, a non-primitive
     * or text that is not an integer, such as 1.5, gives 0.
     */
    private static long readLong(JsonObject json, String key) {
        JsonElement e = json.get(key);
        if (!(e instanceof JsonPrimitive)) return 0;
        try {
            return Long.parseLong(((JsonPrimitive) e).getContent());
        } catch (NumberFormatException ex) {
            return 0;
        }
    }
}
