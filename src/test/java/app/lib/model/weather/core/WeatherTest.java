/*
 * Tests Weather as a parser and writer of the server's JSON. parseJson reads a document into the
 * readings, applyChanges fires the change listeners once and computes derived values such as
 * feels-like and dew point, and writeTo puts the readings back into a JSON map that parses again.
 * Error documents clear hasData and must carry an id. copyFrom takes the source's provider, and
 * clone gives readings that are not shared.
 */
package app.lib.model.weather.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonElementKt;
import kotlinx.serialization.json.JsonObject;
import rs.lib.mp.json.JsonUtils;
import rs.lib.mp.time.Clock;

public class WeatherTest {
    /**
     * A full reading: update time, provider, station, temperature −3.4, humidity 80, wind speed 5,
     * overcast clouds and snow.
     */
    private static final String DOC = "{\"updateTime\":{\"value\":\"2026-12-14T04:00:00Z\"},\"provider\":{\"id\":\"foreca\"},"
            + "\"station\":{\"id\":\"st1\"},\"temperature\":{\"value\":-3.4},\"humidity\":{\"value\":80},"
            + "\"wind\":{\"speed\":{\"value\":5}},\"sky\":{\"clouds\":{\"value\":\"overcast\"},\"precipitation\":{\"mode\":\"snow\"}}}";

    private static JsonObject parse(String s) {
        return JsonElementKt.getJsonObject(JsonUtils.parse(s));
    }

    @Test
    public void readsServerJsonNotifiesOnceAndWritesItBack() {
        Weather w = new Weather();
        // A one-element array lets the lambda count calls, since a captured local could not be
        // changed.
        int[] count = {0};
        w.changeListeners.add((rs.lib.mp.event.EventListener<rs.lib.mp.event.Event>) e -> count[0]++);
        w.parseJson(parse(DOC));
        w.applyChanges();
        // The second applyChanges has nothing pending, so the count stays at 1.
        w.applyChanges();
        assertEquals(1, count[0]);
        assertEquals(-3.4f, w.temperature.getValue(), 0.001f);
        assertTrue(w.sky.precipitation.isSnow());
        assertEquals(Clock.parseTime("2026-12-14T04:00:00Z"), w.updateTime.getTime());
        // computed on applyChanges: wind chill below the air temperature, dew point below it too
        assertTrue(w.feelsLike.getValue() < -3.4f);
        // The derived values exist only after applyChanges. At −3.4 with a 5-unit wind, both
        // feels-like and dew point come out below the air temperature.
        assertTrue(w.getDewPoint().getValue() < -3.4f);

        Map<String, JsonElement> map = new LinkedHashMap<>();
        w.writeTo(map);
        Weather back = new Weather();
        // The written map is read back by a new Weather, and provider, station, clouds and update
        // time must survive the round trip.
        back.parseJson(new JsonObject(map));
        assertEquals("foreca", back.providerId);
        assertEquals("st1", back.getStationId());
        assertEquals("overcast", back.sky.clouds.getValue());
        assertEquals(w.updateTime.getTime(), back.updateTime.getTime());
    }

    @Test
    public void errorDocumentHasNoDataAndErrorWithoutIdFails() {
        Weather w = new Weather();
        w.parseJson(parse("{\"error\":{\"id\":\"noData\",\"message\":\"none\"}}"));
        assertFalse(w.hasData);
        assertEquals("noData", w.getError().getId());
        // Parsing a normal document afterwards clears the earlier error.
        w.parseJson(parse(DOC));
        assertNull(w.getError());
        try {
            // An error without an id fails with NullPointerException instead of being accepted.
            w.parseJson(parse("{\"error\":{\"message\":\"x\"}}"));
            fail();
        } catch (NullPointerException expected) {
        }
    }

    @Test
    public void copyAndCloneTakeProviderAndDoNotShareReadings() {
        Weather source = new Weather();
        source.parseJson(parse(DOC));
        Weather target = new Weather();
        // The target starts with a different provider and station, so the written provider shows
        // what copyFrom replaced.
        target.parseJson(parse(DOC.replace("foreca", "nws").replace("st1", "st2")));
        target.copyFrom(source);
        Map<String, JsonElement> map = new LinkedHashMap<>();
        target.writeTo(map);
        assertEquals("{\"id\":\"foreca\"}", map.get("provider").toString());

        Weather clone = (Weather) source.clone();
        // Changing the clone's temperature leaves the source at −3.4, so the clone holds its own
        // reading objects.
        clone.temperature.setValue(20f);
        assertEquals(-3.4f, source.temperature.getValue(), 0.001f);
        assertEquals("foreca", clone.providerId);
    }
}
