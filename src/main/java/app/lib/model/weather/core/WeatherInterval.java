/*
 * One time span of weather, a start and end time with the Weather that holds for it, optionally
 * linked to the next span through next. describe prints the times and the weather's text indented;
 * toString adds the next span's description.
 */
package app.lib.model.weather.core;

import kotlin.jvm.internal.Intrinsics;

import rs.lib.mp.text.TextUtils2;
import rs.lib.mp.time.Clock;

public final class WeatherInterval {
    public String label;
    private long start;
    private long end;
    public WeatherInterval next;
    /**
     * Created fresh by the default constructor but shared, not copied, by the copy constructor.
     */
    private Weather weather;
    public long timestamp;

    public WeatherInterval() {
        this.weather = new Weather();
    }

    public final long getEnd() {
        return this.end;
    }

    public final long getStart() {
        return this.start;
    }

    public final Weather getWeather() {
        return this.weather;
    }

    public final void setEnd(long end) {
        this.end = end;
    }

    public final void setStart(long start) {
        this.start = start;
    }

    public final String describe() {
        String buffer = "start=" + Clock.formatTime(this.start) + "\nend=" + Clock.formatTime(this.end) + "\nweather...\n" + TextUtils2.INSTANCE.indent(this.weather.toString());
        Intrinsics.checkNotNullExpressionValue(buffer, "result.toString()");
        return buffer;
    }

    public String toString() {
        String result = describe();
        WeatherInterval next = this.next;
        if (next != null) {
            // Uses describe rather than toString on next, so only the immediate successor is
            // printed, not the rest of the chain.
            result = new StringBuilder(result).append("\nnext...\n").append(TextUtils2.INSTANCE.indent(next.describe())).toString();
            Intrinsics.checkNotNullExpressionValue(result, "result.toString()");
        }
        return result;
    }

    /**
     * Start, end, next and weather are taken by reference, so this interval and the source share
     * one Weather and one successor; label and timestamp are not copied.
     */
    public WeatherInterval(WeatherInterval source) {
        Intrinsics.checkNotNullParameter(source, "source");

        this.start = source.start;
        this.end = source.end;
        this.next = source.next;
        this.weather = source.weather;
    }
}
