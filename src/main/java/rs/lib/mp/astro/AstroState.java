/*
 * update stores the time and place, points the calculator at that time and copies the sun and moon
 * positions into its own objects. It then sets the moon's phase and lit fraction, while the sun
 * gets fixed values.
 */
package rs.lib.mp.astro;

import rs.lib.mp.geo.EarthPosition;

/**
 * The sun and the moon over a place at a time: their positions and the moon's phase.
 * {@link #update} recomputes everything with an {@link AstroCalculator}.
 */
public final class AstroState {
    public final SunMoonState sun = new SunMoonState();
    public final SunMoonState moon = new SunMoonState();
    private final AstroCalculator calculator = new AstroCalculator();
    /** The place of the last update (north positive), degrees. */
    public double latitude;
    public double longitude;
    public long timeMs;

    public SunMoonState getSun() {
        return sun;
    }

    public SunMoonState getMoon() {
        return moon;
    }

    public void update(long utcTimeMs, EarthPosition place) {
        timeMs = utcTimeMs;
        latitude = place.latitude;
        longitude = place.longitude;
        calculator.setTime(utcTimeMs);
        // The calculator reuses its result objects, so the values are copied rather than kept by
        // reference.
        sun.position.assign(calculator.getSunPosition(place));
        moon.position.assign(calculator.getMoonPosition(place));
        moon.phase = calculator.getMoonPhase();
        moon.illumination = calculator.getMoonIllumination();
        // The sun always reports phase 0 and illumination 1.
        sun.phase = 0;
        sun.illumination = 1;
    }

    /** Position of one body; for the moon also its phase (0 new .. 0.5 full .. 1) and lit part. */
    public static final class SunMoonState {
        public final SunMoonPosition position = new SunMoonPosition();
        public double phase;
        public double illumination;

        public SunMoonPosition getPosition() {
            return position;
        }

        @Override
        public String toString() {
            return position + ", phase=" + phase;
        }
    }
}
