/*
 * Holds a time as a long. Clock.isUnset decides whether it counts as set, while clear and readJson
 * reset it to 0. Reading goes through Clock.parseTime and writing through Clock.formatTime, so the
 * server form and the millisecond form pass through Clock in both directions.
 */
package app.lib.model.value;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonElementKt;
import kotlinx.serialization.json.JsonObject;
import kotlinx.serialization.json.JsonPrimitive;

import java.util.Collections;

import rs.lib.mp.time.Clock;

/**
 * The time the provider last updated the weather: {"value": ISO time} on the server, GMT
 * milliseconds here (unset when missing).
 */
public class UpdateTimeValue extends Reading {
    /**
     * The reset value; whether 0 counts as set is decided by Clock.isUnset.
     */
    private long time = 0;

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    @Override
    public boolean hasValue() {
        return !Clock.isUnset(time);
    }

    @Override
    public void clear() {
        time = 0;
    }

    public void assign(UpdateTimeValue other) {
        time = other.time;
    }

    public void readJson(JsonObject json) {
        // Reset first, so a null object or a missing or non-primitive value leaves 0.
        time = 0;
        if (json == null) return;
        JsonElement e = json.get("value");
        if (e instanceof JsonPrimitive) {
            // Any primitive is passed to the parser as text, whether it is a number or a string,
            // and whatever the parser returns becomes the time.
            time = Clock.parseTime(((JsonPrimitive) e).getContent());
        }
    }

    public JsonElement toJson() {
        if (!hasValue()) return null;
        return new JsonObject(Collections.singletonMap("value", JsonElementKt.JsonPrimitive(Clock.formatTime(time))));
    }

    @Override
    public String toString() {
        return hasValue() ? Clock.formatTime(time) : "unset";
    }
}
