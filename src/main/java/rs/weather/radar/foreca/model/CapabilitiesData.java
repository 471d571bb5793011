/*
 * Looks up image data by product code. Putting a code twice keeps the last data, and an unknown
 * code gives null.
 */
package rs.weather.radar.foreca.model;

import java.util.HashMap;
import java.util.Map;

/**
 * The map server's capabilities: image data per product code.
 */
public final class CapabilitiesData {
    private final Map<String, ImageData> images = new HashMap<>();

    public void putImageData(String code, ImageData data) {
        images.put(code, data);
    }

    public ImageData getImageData(String code) {
        return images.get(code);
    }
}
