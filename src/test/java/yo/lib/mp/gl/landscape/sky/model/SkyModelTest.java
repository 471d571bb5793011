/*
 * Drives SkyModel through a LandscapeContext built with two nulls, at London on one fixed day, on
 * a 400 by 300 stage. It checks the sun's stage point and visibility at noon and midnight, the
 * blue of the sky gradient and the light intensity, and how cloud cover sets the sun's alpha and
 * whether stars are hidden. It also checks that dispose stops the model following its context, and
 * how SkyCondition blends cloudiness towards the next clouds by transitionPhase. Time, place and
 * weather are set on the context, and the model's values are read back after each change.
 */
package yo.lib.mp.gl.landscape.sky.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import app.lib.model.weather.core.Weather;
import app.weather.thunder.LandscapeContext;
import rs.lib.mp.color.AlphaColor;
import rs.lib.mp.display.Point;
import rs.lib.mp.geo.EarthPosition;
import rs.lib.mp.time.Clock;

public class SkyModelTest {
    private static final EarthPosition LONDON = new EarthPosition(51.5, 0.0);
    /**
     * The tests treat this as midnight and add 12 × 3,600,000 ms to reach noon.
     */
    private static final long DAY = Clock.create(2024, 6, 21);

    private static SkyModel model(LandscapeContext context) {
        SkyModel m = new SkyModel(context);
        // On this 400 by 300 stage the horizontal middle is x = 200, and the upper third is y <
        // 100.
        m.setSize(400f, 300f);
        return m;
    }

    private static void clouds(LandscapeContext context, String clouds) {
        Weather w = new Weather();
        w.sky.clouds.setValue(clouds);
        context.setWeather(w);
    }

    @Test
    public void sunStandsHighAtNoonAndIsGoneAtMidnight() {
        LandscapeContext context = new LandscapeContext(null, null);
        SkyModel m = model(context);
        List<SkyDelta> deltas = new ArrayList<>();
        // Each change event's delta is cast to SkyDelta and collected; only the first one is
        // looked at.
        m.onChange.add((rs.lib.mp.event.EventListener<rs.lib.mp.event.DeltaEvent>) e -> deltas.add((SkyDelta) e.delta));

        context.setTimeAndPlace(DAY + 12 * 3_600_000L, LONDON);
        assertTrue(deltas.get(0).astro);
        assertTrue(m.isSunVisible());
        Point noon = m.getSunPointInsideStage(new Point());
        assertNotNull(noon);
        // facing south: the noon sun stands in the middle, high above the horizon
        assertEquals(200f, noon.x, 10f);
        assertTrue(noon.y < 100f);
        // & 0xff keeps the low 8 bits, which are blue in a 0xRRGGBB value, taken at the gradient's
        // 0 position.
        float noonBlue = m.getSkyGradient().getColorAt(0f, new AlphaColor()).color & 0xff;

        context.setTimeAndPlace(DAY, LONDON);
        assertFalse(m.isSunVisible());
        float nightBlue = m.getSkyGradient().getColorAt(0f, new AlphaColor()).color & 0xff;
        // The night blue must be under a quarter of the noon blue; for example, a noon blue of 200
        // needs a night blue below 50.
        assertTrue(nightBlue < noonBlue / 4);
        assertEquals(0f, m.getLightIntensity(), 0.01f);
    }

    @Test
    public void cloudCoverDimsTheSunAndHidesTheStars() {
        LandscapeContext context = new LandscapeContext(null, null);
        context.setTimeAndPlace(DAY + 12 * 3_600_000L, LONDON);
        SkyModel m = model(context);
        clouds(context, "clear");
        // A clear sky gives an alpha of exactly 1, since the tolerance is 0.
        assertEquals(1f, m.getSunAlpha(), 0f);
        assertFalse(m.hidesStars());
        clouds(context, "partlyCloudy");
        assertTrue(m.getSunAlpha() > 0f && m.getSunAlpha() < 1f);
        clouds(context, "overcast");
        assertFalse(m.isSunVisible());
        assertTrue(m.hidesStars());
        // a model that is disposed no longer follows its context
        m.dispose();
        clouds(context, "clear");
        // After dispose, the clear weather is ignored, so the overcast state still hides the
        // stars.
        assertTrue(m.hidesStars());
    }

    @Test
    public void sunOutsideTheSkyHasNoStagePoint() {
        LandscapeContext context = new LandscapeContext(null, null);
        context.setTimeAndPlace(DAY, LONDON);
        SkyModel m = model(context);
        // midnight sun stands below the bottom of the sky
        assertNull(m.getSunPointInsideStage(new Point()));
    }

    @Test
    public void cloudCoverTurnsTowardsTheNextClouds() {
        app.lib.model.weather.core.part.SkyCondition sky = new Weather().sky;
        sky.clouds.setValue("partlyCloudy");
        sky.nextClouds.setValue("overcast");
        sky.transitionPhase = 0.5f;
        // 0.75 lies halfway between 0.5 and the 1 that overcast alone gives below.
        assertEquals(0.75f, sky.getCloudiness(), 1e-6f);
        // When heading into overcast, the overcast phase equals transitionPhase.
        assertEquals(0.5f, sky.getOvercastTransitionPhase(), 1e-6f);
        sky.clouds.setValue("overcast");
        sky.nextClouds.setValue("fair");
        sky.transitionPhase = 0.25f;
        // leaving overcast: the sheet fades out as the phase grows
        assertEquals(0.75f, sky.getOvercastTransitionPhase(), 1e-6f);
        // With no next clouds the transition is ignored: the current overcast gives 1 for both
        // values, even though transitionPhase is still 0.25.
        sky.nextClouds.setValue(null);
        assertEquals(1f, sky.getCloudiness(), 0f);
        assertEquals(1f, sky.getOvercastTransitionPhase(), 0f);
    }
}
