/*
 * Holds a text reading where null stands for empty. readJson always empties the reading first, so
 * only a JSON string under "value" sets it. toJson writes it back in the same one-key form.
 */
package app.lib.model.value;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonElementKt;
import kotlinx.serialization.json.JsonObject;
import kotlinx.serialization.json.JsonPrimitive;

import java.util.Collections;

/**
 * A text reading such as the cloud cover ("clear", "overcast"...), {"value": text} on the server.
 */
public class StringValue extends Reading {
    protected String value;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public boolean hasValue() {
        return value != null;
    }

    @Override
    public void clear() {
        value = null;
    }

    public void assign(StringValue other) {
        value = other.value;
    }

    public void readJson(JsonObject json) {
        value = null;
        if (json == null) return;
        JsonElement e = json.get("value");
        // Only string primitives are accepted: a number such as 5, a boolean or a JSON null leave
        // the reading empty.
        if (e instanceof JsonPrimitive && ((JsonPrimitive) e).isString()) {
            value = ((JsonPrimitive) e).getContent();
        }
    }

    public JsonElement toJson() {
        // Null when empty, so no object is written for a missing reading.
        if (value == null) return null;
        return new JsonObject(Collections.singletonMap("value", JsonElementKt.JsonPrimitive(value)));
    }

    @Override
    public String toString() {
        // An empty reading prints as "null".
        return String.valueOf(value);
    }
}
