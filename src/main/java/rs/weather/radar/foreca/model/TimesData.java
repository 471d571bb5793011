/*
 * Mutable pair of the available image times and current, an index into that list that marks the
 * present.
 */
package rs.weather.radar.foreca.model;

import java.util.List;

/**
 * The times a map product has images for (ISO times, oldest first) and the index of now.
 */
public final class TimesData {
    public int current;
    public List<String> available;

    public TimesData(int current, List<String> available) {
        this.current = current;
        this.available = available;
    }
}
