/*
 * Writes a reference as a one-entry JSON object whose key is chosen by the caller. It returns null
 * instead of an object when there is no value.
 */
package app.lib.model.value;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonElementKt;
import kotlinx.serialization.json.JsonObject;

import java.util.Collections;

/**
 * A reference written as {key: value}, e.g. {"id": "foreca"}; null when there is no value.
 */
public final class IdRef {
    private final String value;
    private final String key;

    public IdRef(String value, String key) {
        this.value = value;
        this.key = key;
    }

    public JsonElement toJson() {
        if (value == null) return null;
        // singletonMap gives an immutable one-entry map, so the resulting object always has
        // exactly this key.
        return new JsonObject(Collections.singletonMap(key, JsonElementKt.JsonPrimitive(value)));
    }
}
