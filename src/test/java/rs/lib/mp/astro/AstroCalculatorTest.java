/*
 * Checks the sun and moon calculator against values that can be worked out by hand. Each case sets
 * an instant with setTime and then queries a position, phase or event. Every query reads the time
 * set last, so setTime must come first. Instants are built as the day's start from Clock.create
 * plus whole hours of 3,600,000 ms, and the sunrise check reads that start as UTC midnight.
 */
package rs.lib.mp.astro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import rs.lib.mp.geo.EarthPosition;
import rs.lib.mp.time.Clock;

public class AstroCalculatorTest {
    /**
     * Latitude 51.5 north on longitude 0 puts local solar noon near 12:00 UTC, so whole UTC hours
     * line up with noon and midnight here.
     */
    private static final EarthPosition LONDON = new EarthPosition(51.5, 0.0);

    @Test
    public void sunIsHighAtNoonAndBelowTheHorizonAtMidnight() {
        AstroCalculator c = new AstroCalculator();
        long day = Clock.create(2024, 6, 21);
        c.setTime(day + 12 * 3_600_000L);
        // 90 - 51.5 + 23.44 at the June solstice noon
        assertEquals(61.9, c.getSunPosition(LONDON).altitude, 0.3);
        // The wide tolerance covers the small gap between 12:00 UTC and true solar noon, when the
        // sun stands due south.
        assertEquals(180.0, c.getSunPosition(LONDON).azimuth, 2.0);
        c.setTime(day);
        // At midnight the sun is at its lowest point: 51.5 + 23.44 - 90 = -15.06 degrees.
        assertEquals(-15.0, c.getSunPosition(LONDON).altitude, 0.5);
        // An evening in the east of the world is night at the same instant as noon in London.
        c.setTime(day + 12 * 3_600_000L);
        // Longitude 139.7 east is 139.7 / 15 ≈ 9.3 hours ahead in solar time, so 12:00 UTC there
        // is about 21:19 and the sun is well down.
        assertTrue(c.getSunPosition(new EarthPosition(35.7, 139.7)).altitude < -10);
    }

    @Test
    public void refractionLiftsTheSunOnlyNearTheHorizon() {
        AstroCalculator c = new AstroCalculator();
        c.setTime(Clock.create(2024, 6, 21) + 12 * 3_600_000L);
        SunMoonPosition p = c.getSunPosition(LONDON);
        // Near 62 degrees refraction adds well under a hundredth of a degree, so elevation stays
        // within 0.02 of altitude.
        assertEquals(p.altitude, p.elevation, 0.02);
        c.setTime(Clock.create(2024, 6, 21));
        p = c.getSunPosition(LONDON);
        // At -15 degrees no lift is applied at all, so the two values must agree almost exactly.
        assertEquals(p.altitude, p.elevation, 1e-9);
    }

    @Test
    public void moonPhaseFollowsTheSynodicMonth() {
        AstroCalculator c = new AstroCalculator();
        // full moon 2024-01-25 17:54 UTC, new moon 2024-01-11 11:57 UTC
        c.setTime(Clock.create(2024, 1, 25) + 18 * 3_600_000L);
        // Phase runs from 0 at new moon through 0.5 at full and wraps at 1.
        assertEquals(0.5, c.getMoonPhase(), 0.02);
        assertTrue(c.getMoonIllumination() > 0.98);
        c.setTime(Clock.create(2024, 1, 11) + 12 * 3_600_000L);
        double phase = c.getMoonPhase();
        // Because of the wrap, a new moon may read just above 0 or just below 1.
        assertTrue(phase < 0.02 || phase > 0.98);
        // A full moon at midnight stands high in the south.
        c.setTime(Clock.create(2024, 1, 26));
        // Opposite the sun, a full moon crosses the meridian near midnight.
        assertTrue(c.getMoonPosition(LONDON).altitude > 45);
    }

    @Test
    public void sunriseAndSunsetOfTheDayOrNoneInPolarDay() {
        AstroCalculator c = new AstroCalculator();
        long day = Clock.create(2024, 6, 21);
        c.setTime(day + 12 * 3_600_000L);
        // London, midsummer: about 03:43 and 20:21 UTC
        assertEquals(3 * 60 + 43, (c.getSunrise(LONDON) - day) / 60_000.0, 4);
        assertEquals(20 * 60 + 21, (c.getSunset(LONDON) - day) / 60_000.0, 4);
        // At latitude 78.2 north the midsummer sun never sets, so there is no sunrise and NO_EVENT
        // is returned.
        assertEquals(AstroCalculator.NO_EVENT, c.getSunrise(new EarthPosition(78.2, 15.6)));
    }
}
