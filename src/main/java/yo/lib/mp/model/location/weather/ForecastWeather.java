/*
 * Keeps a location's forecast intervals in one list that set refills, and answers lookups by time.
 * Each interval covers its start inclusive to its end exclusive.
 */
package yo.lib.mp.model.location.weather;

import java.util.ArrayList;
import java.util.List;

import app.lib.model.weather.core.WeatherInterval;

/** A location's forecast: intervals in time order, once loaded. */
public final class ForecastWeather {
    private final ArrayList<WeatherInterval> intervals = new ArrayList<>();
    private boolean loaded;

    public boolean isLoaded() {
        return loaded;
    }

    public List<WeatherInterval> getIntervals() {
        // Returns the live list, not a copy, so callers see later set calls and any change they
        // make lands in the forecast.
        return intervals;
    }

    /** The index of the interval holding the time, or -1. */
    public int findIntervalIndex(long time) {
        // A linear scan that returns the first match. With intervals 0–100 and 100–200, time 100
        // gives 1 and time 200 gives -1.
        for (int i = 0; i < intervals.size(); i++) {
            WeatherInterval interval = intervals.get(i);
            if (time >= interval.getStart() && time < interval.getEnd()) {
                return i;
            }
        }
        return -1;
    }

    /** From the first interval's start to the last one's end (inclusive), null without intervals. */
    public kotlin.ranges.LongRange getTimeRange() {
        if (intervals.isEmpty()) {
            return null;
        }
        // One is taken off because interval ends are exclusive and LongRange is inclusive:
        // intervals 0–100 and 100–200 give 0..199.
        return new kotlin.ranges.LongRange(intervals.get(0).getStart(), intervals.get(intervals.size() - 1).getEnd() - 1);
    }

    /** Takes the intervals; null clears the forecast. */
    public void set(List<WeatherInterval> value) {
        // The list is cleared before copying, so value must not be the list that getIntervals
        // returns.
        intervals.clear();
        loaded = value != null;
        if (value != null) {
            intervals.addAll(value);
        }
    }
}
