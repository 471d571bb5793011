/*
 * Holds a fixed url and text pair. toJson always writes "url" and adds "text" only when it is
 * non-null. With a null url, the "url" entry becomes a JSON null.
 */
package app.lib.model.weather.core.part;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonElementKt;
import kotlinx.serialization.json.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A link to the weather provider's page: {"url": ..., "text": ...}.
 */
public final class LinkInfo {
    public final String url;
    public final String text;

    public LinkInfo(String url, String text) {
        this.url = url;
        this.text = text;
    }

    public JsonElement toJson() {
        Map<String, JsonElement> map = new LinkedHashMap<>();
        map.put("url", JsonElementKt.JsonPrimitive(url));
        if (text != null) map.put("text", JsonElementKt.JsonPrimitive(text));
        return new JsonObject(map);
    }
}
