/*
 * Holds a landscape moment as a GMT time, its place's zone offset in hours and a live flag. Local
 * time and the today and tomorrow checks shift both this moment and the corrected current time by
 * the same zone. They then compare whole day numbers from Clock.
 */
package rs.lib.mp.time;

/**
 * The moment a landscape shows: a UTC time, the time zone of its place (hours from GMT) and
 * whether it follows the clock (live) or was set to a fixed time.
 */
public final class Moment {
    /**
     * Starts at the corrected current time from when the object is built.
     */
    private long timeMs = Clock.currentGmt();
    private float timeZone;
    private boolean live = true;

    public long getTimeMs() {
        return timeMs;
    }

    public long getTime() {
        return timeMs;
    }

    public void setTimeMs(long value) {
        timeMs = value;
    }

    public float getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(float hours) {
        timeZone = hours;
    }

    public boolean isLive() {
        return live;
    }

    public void setLive(boolean value) {
        live = value;
    }

    /** The moment's time on its place's clock, as ms since the epoch read as local time. */
    public long getLocalTime() {
        // With a zone of 5.5 hours, 5.5 × 3,600,000 = 19,800,000 ms is added.
        return Clock.toLocalTime(timeMs, timeZone);
    }

    /** Whether the moment falls on tomorrow, in its place's local calendar. */
    public boolean isTomorrow() {
        // Both times are shifted by the same zone before flooring to days, so the day boundary is
        // the place's local midnight. "Tomorrow" means exactly one day number more.
        long day = Clock.getDayNumber(Clock.toLocalTime(timeMs, timeZone));
        return day == Clock.getDayNumber(Clock.toLocalTime(Clock.currentGmt(), timeZone)) + 1;
    }

    /** Whether the moment falls on today, in its place's local calendar. */
    public boolean isToday() {
        long day = Clock.getDayNumber(Clock.toLocalTime(timeMs, timeZone));
        return day == Clock.getDayNumber(Clock.toLocalTime(Clock.currentGmt(), timeZone));
    }
}
