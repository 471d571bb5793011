/*
 * Carries one flag per changed aspect; each getter answers true when its own flag or the all flag
 * is set, so a listener can test a single getter without checking all first.
 */
package app.weather.thunder;

/**
 * What changed in a {@link LandscapeContext}: the payload of its onChange event.
 * {@code all} means everything must be re-read.
 */
public final class ContextDelta {
    public boolean all;
    public boolean light;
    public boolean weather;
    public boolean season;
    public boolean time;
    public boolean location;
    public boolean parallax;
    public boolean play;

    public boolean getLightChanged() {
        return all || light;
    }

    public boolean getWeatherChanged() {
        return all || weather;
    }

    /**
     * The sky depends on weather, light and time together, so a delta with only time set, as
     * setTimeAndPlace sends, still reports a sky change.
     */
    public boolean getSkyChanged() {
        return all || weather || light || time;
    }

    public boolean getLocationChanged() {
        return all || location;
    }

    /** True when the parallax setting (or everything) changed. */
    public boolean isParallaxAffected() {
        return all || parallax;
    }

    @Override
    public String toString() {
        return "all=" + all + ", light=" + light + ", weather=" + weather + ", season=" + season
                + ", time=" + time + ", location=" + location + ", parallax=" + parallax;
    }
}
