/*
 * Holds a float reading where NaN stands for empty; hasValue, clear, toJson and toString all rest
 * on that rule. readJson replaces the value on every call, so a missing field also clears an
 * earlier value. readFloat is public and static and can read a number from any key.
 */
package app.lib.model.value;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonElementKt;
import kotlinx.serialization.json.JsonObject;
import kotlinx.serialization.json.JsonPrimitive;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A numeric reading, read from and written to the server's {"value": number} object. NaN means
 * no value.
 */
public class NumericValue extends Reading {
    /**
     * NaN never equals itself, so emptiness has to be tested with hasValue and not with ==.
     */
    protected float value = Float.NaN;

    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        this.value = value;
    }

    @Override
    public boolean hasValue() {
        return !Float.isNaN(value);
    }

    @Override
    public void clear() {
        value = Float.NaN;
    }

    public void assign(NumericValue other) {
        value = other.value;
    }

    /**
     * Reads "value" as a number or a numeric string. A null object, a missing value or text that
     * is not a number leave the reading empty.
     */
    public void readJson(JsonObject json) {
        value = readFloat(json, "value");
    }

    /** {"value": number}, or null when there is no value. */
    public JsonElement toJson() {
        if (!hasValue()) return null;
        Map<String, JsonElement> map = new LinkedHashMap<>();
        // Written as a JSON number, because the float is boxed as a Number.
        map.put("value", JsonElementKt.JsonPrimitive(value));
        return new JsonObject(map);
    }

    /**
     * A null object gives NaN.
     */
    public static float readFloat(JsonObject json, String key) {
        if (json == null) return Float.NaN;
        JsonElement e = json.get(key);
        if (!(e instanceof JsonPrimitive)) return Float.NaN;
        // getContent gives the text form of numbers and strings alike, so 12.5 and "12.5" both
        // parse. A JSON null is a primitive with the content "null", which fails to parse and
        // leaves the reading empty; the text "NaN" also parses to an empty reading.
        String s = ((JsonPrimitive) e).getContent();
        try {
            return Float.parseFloat(s);
        } catch (NumberFormatException ex) {
            return Float.NaN;
        }
    }

    @Override
    public String toString() {
        // One decimal with the US locale, so the separator is always a point, e.g. 21.46 prints as
        // "21.5".
        return hasValue() ? String.format(Locale.US, "%.1f", value) : "NaN";
    }
}
