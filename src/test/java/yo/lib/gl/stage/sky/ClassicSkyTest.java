/*
 * Drives the classic sky of a sky-only landscape through time, place and weather and checks what
 * its parts show. setUp builds the main activity and gives the fragment's own renderer a surface
 * of 800 by 600. It then gives a LandscapeContext clear weather, initialises, adds, sizes,
 * attaches and plays a SkyLandscape, and draws one frame before taking its ClassicSky and width.
 * Tests change the context through showTime and showWeather, each followed by one frame, or
 * advance animations and timed events by ticking the context ticker or idling the main looper.
 * tearDown takes the landscape down before the context and then flushes the main looper.
 */
package yo.lib.gl.stage.sky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import app.lib.model.weather.core.Weather;
import app.lib.model.weather.core.WeatherInterval;
import app.weather.thunder.bolt.BoltEvent;
import rs.lib.mp.color.AlphaColor;
import rs.lib.mp.display.DisplayContainer;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.sound.SoundController;
import rs.lib.mp.sound.SoundPlayer;
import yo.lib.gl.stage.sky.clouds.CumulusCloudsBox;
import yo.lib.gl.stage.sky.rainbow.RainbowBox;
import yo.lib.gl.stage.sky.clouds.DoubleBitmapCloudSheet;
import yo.lib.gl.stage.sky.clouds.classicCloudField.ClassicCloudField;
import yo.lib.gl.stage.sky.clouds.classicCloudField.ClassicCumulusCloud;
import app.weather.thunder.LandscapeContext;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.MouseEvent;
import rs.lib.mp.display.MovieClip;
import rs.lib.mp.gl.StageRenderer;
import rs.lib.mp.geo.EarthPosition;
import rs.lib.mp.time.Clock;
import yo.activity.MainActivity;
import yo.activity.MainFragment;
import yo.app.R;
import yo.lib.gl.stage.cover.PrecipiBox;
import yo.lib.gl.stage.landscape.SkyLandscape;
import yo.lib.gl.stage.sky.space.Moon;
import yo.lib.gl.stage.sky.space.Sun;
import yo.lib.gl.stage.sky.star.StarBox;

/**
 * The classic sky of the sky-only landscape on the main fragment's GL stage: stars fade with dusk, the sun follows time and
 * place, a tap on the sky shoots a star; rain and snow fall over it with the weather; clouds follow the
 * weather and drift with the wind; a thunderstorm flashes bolts, thunders and lights the sky; now and
 * then a rainbow shows on a rainy day.
 */
@RunWith(RobolectricTestRunner.class)
public class ClassicSkyTest {
    /**
     * Latitude 51.5 and longitude 0 form the place passed with every time set by showTime.
     */
    private static final EarthPosition LONDON = new EarthPosition(51.5, 0.0);
    /**
     * DAY is the base timestamp the tests add hours to; they expect the sun up 12 hours after it
     * and down at DAY itself.
     */
    private static final long DAY = Clock.create(2024, 6, 21);
    private final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class[]{GL10.class}, (p, m, a) -> null);
    private StageRenderer renderer;
    private LandscapeContext context;
    private ClassicSky sky;
    private SkyLandscape landscape;
    /**
     * The sky width is read once in setUp; the sun position checks are made relative to it.
     */
    private float width;

    @Before
    public void setUp() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainFragment fragment = (MainFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // The renderer here is the fragment's own one, given a surface directly rather than
        // through startGl.
        renderer = fragment.getController().getGlViewHolder().glView.renderer;
        renderer.onSurfaceCreated(gl, new EGLConfig() {
        });
        renderer.onSurfaceChanged(gl, 800, 600);
        context = new LandscapeContext(renderer);
        Weather weather = new Weather();
        weather.sky.clouds.setValue("clear");
        context.setWeather(weather);
        landscape = new SkyLandscape();
        landscape.init(context);
        renderer.getStage().addChild(landscape);
        landscape.setViewport(800, 600);
        landscape.attach();
        landscape.setPlay(true);
        // One frame lays out the sky before its view and width are read.
        renderer.onDrawFrame(gl);
        sky = (ClassicSky) landscape.getSkyPart().getSkyView();
        width = sky.getWidth();
    }

    @After
    public void tearDown() {
        landscape.detach();
        landscape.dispose();
        context.dispose();
        // Runs whatever is still queued on the main looper after disposal, so it does not carry
        // over into the next test's activity.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Every time change is drawn at once, so the display shows the new time by the time the caller
     * reads it.
     */
    private void showTime(long time) {
        context.setTimeAndPlace(time, LONDON);
        renderer.onDrawFrame(gl);
    }

    private DisplayObject starSheet() {
        // The star sheet is taken as the first child of the star box.
        return sky.getStarBox().getChildAt(0);
    }

    @Test
    public void starsFadeInWithDusk() {
        showTime(DAY + 12 * 3_600_000L);
        assertFalse(starSheet().isVisible());
        // sun about 7 degrees under the horizon: half way into the night sky
        showTime(DAY + (21 * 60 + 10) * 60_000L);
        assertTrue(starSheet().isVisible());
        float dusk = starSheet().getAlpha();
        assertTrue(dusk > 0.1f && dusk < 0.9f);
        showTime(DAY);
        // At DAY itself the stars must be at full alpha, within 0.01.
        assertEquals(1f, starSheet().getAlpha(), 0.01f);
    }

    @Test
    public void overcastNightHidesTheShootingStars() {
        showTime(DAY);
        assertTrue(sky.getStarBox().getShootingBox().isVisible());
        showWeather("overcast", 0f);
        showTime(DAY + 60_000L);
        // Overcast at night hides both the static stars and the shooting-star box.
        assertFalse(starSheet().isVisible());
        assertFalse(sky.getStarBox().getShootingBox().isVisible());
    }

    @Test
    public void sunFollowsTheTimeOfDay() {
        showTime(DAY + 12 * 3_600_000L);
        Sun sun = sky.getSunBox().getSun();
        assertTrue(sun.isVisible());
        float noonY = sun.getY();
        // Near midday the sun must lie within a fortieth of the width of the middle, for example
        // within 20 of 400 when the width is 800.
        assertEquals(width / 2, sun.getX(), width / 40);
        showTime(DAY + 7 * 3_600_000L);
        // A larger y at 7 hours than at midday is taken as a lower sun in the morning.
        assertTrue(sun.getY() > noonY);
        // morning sun stands in the east, left of the south in the middle
        assertTrue(sun.getX() < width / 2);
        showTime(DAY);
        assertFalse(sun.isVisible());
    }

    @Test
    public void tapOnTheNightSkyShootsAStar() {
        showTime(DAY);
        int before = sky.getStarBox().getShootingBox().getChildren().size();
        // A single ACTION_DOWN at 100, 100 on the sky sheet is enough, with no release, and it
        // must add exactly one shooting star.
        sky.getSheet().dispatchMotion(new MouseEvent(MouseEvent.ACTION_DOWN, 100f, 100f, 0L));
        assertEquals(before + 1, sky.getStarBox().getShootingBox().getChildren().size());
    }

    @Test
    public void rainAndSnowShowWithThePrecipitation() {
        showTime(DAY + 12 * 3_600_000L);
        PrecipiBox box = null;
        // If several PrecipiBox parts are present, the last one among the root part's children is
        // kept.
        for (Object part : landscape.rootPart.children) {
            if (part instanceof PrecipiBox) {
                box = (PrecipiBox) part;
            }
        }
        Weather weather = new Weather();
        weather.sky.clouds.setValue("overcast");
        weather.sky.precipitation.mode = "rain";
        weather.sky.precipitation.intensity = "light";
        // The same Weather object is changed and passed in again with setWeather for each step
        // below.
        context.setWeather(weather);
        renderer.onDrawFrame(gl);
        assertTrue(box.getRainBox().getSheet().isVisible());
        float light = box.getRainBox().getSheet().getAlpha();
        weather.sky.precipitation.intensity = "heavy";
        context.setWeather(weather);
        // No frame is drawn between the two setWeather calls, so the brighter heavy-rain alpha
        // must already follow from setWeather itself.
        assertTrue(box.getRainBox().getSheet().getAlpha() > light);

        weather.sky.precipitation.mode = "snow";
        context.setWeather(weather);
        renderer.onDrawFrame(gl);
        // Switching to snow hides the rain sheet and shows the snow box's first child.
        assertFalse(box.getRainBox().getSheet().isVisible());
        assertTrue(box.getSnowBox().getChildAt(0).isVisible());
    }

    @Test
    public void moonShowsItsPhase() {
        Moon moon = sky.getMoonBox().getMoon();
        // full moon high at midnight: no shadow
        showTime(Clock.create(2024, 1, 26));
        assertTrue(moon.isVisible());
        assertFalse(moon.getChildByName("shadow").isVisible());
        // first quarter in the evening: half in shadow
        showTime(Clock.create(2024, 1, 18) + 18 * 3_600_000L);
        assertTrue(moon.isVisible());
        MovieClip shadow = (MovieClip) moon.getChildByName("shadow");
        assertTrue(shadow.isVisible());
        // The shadow MovieClip's frame must be 7, give or take one, for the half-lit moon.
        assertEquals(7, shadow.getCurrentFrame(), 1);
    }

    /**
     * Builds a fresh Weather each time, so only clouds and wind speed are set and anything set
     * earlier, such as precipitation, is dropped; one frame follows.
     */
    private void showWeather(String clouds, float wind) {
        Weather weather = new Weather();
        weather.sky.clouds.setValue(clouds);
        weather.wind.speed.setValue(wind);
        context.setWeather(weather);
        renderer.onDrawFrame(gl);
    }

    @Test
    public void cloudsFollowTheWeatherAndDriftWithTheWind() {
        showTime(DAY + 12 * 3_600_000L);
        CumulusCloudsBox cumulus = (CumulusCloudsBox) sky.getCloudsBox().getCumulusClouds();
        ClassicCloudField field = cumulus.getField();
        showWeather("partlyCloudy", 5f);
        int partly = field.getClouds().size();
        assertTrue(partly > 0);
        // The horizon clouds are the first child of the horizon cloud box, which must be visible
        // and not empty under a partly cloudy sky.
        DisplayContainer horizon = (DisplayContainer) sky.getCloudsBox().getHorizonClouds().getChildAt(0);
        assertTrue(horizon.isVisible() && horizon.getChildren().size() > 0);
        // a second of wind drifts the clouds to the east
        ClassicCumulusCloud cloud = field.getClouds().get(0);
        float x = cloud.getX();
        // Ticking one second past the ticker's time must move the cloud right, or else the cloud
        // has wrapped to the left of minus half the field width.
        context.ticker.tick(context.ticker.getTime() + 1000);
        assertTrue(cloud.getX() > x || cloud.getX() < -field.getWidth() / 2);
        // now and then a cloud takes a shape
        cumulus.getAmelieController().spawnInRandomCloud();
        boolean shaped = false;
        for (ClassicCumulusCloud c : field.getClouds()) {
            // A cloud that has taken a shape has a non-null getAmelieCloud.
            shaped |= c.getAmelieCloud() != null;
        }
        assertTrue(shaped);

        showWeather("mostlyCloudy", 5f);
        // Mostly cloudy gives more cumulus clouds than partly cloudy; overcast then empties the
        // field, shows the overcast sheet and hides the horizon clouds.
        assertTrue(field.getClouds().size() > partly);
        DoubleBitmapCloudSheet sheet = overcastSheet();
        assertFalse(sheet.isVisible());
        showWeather("overcast", 5f);
        assertTrue(sheet.isVisible());
        assertTrue(field.getClouds().isEmpty());
        assertFalse(horizon.isVisible());
    }

    private DoubleBitmapCloudSheet overcastSheet() {
        // Returns the first DoubleBitmapCloudSheet among the overcast box's children, and fails
        // the test if there is none.
        for (DisplayObject child : sky.getOvercastBox().getChildren()) {
            if (child instanceof DoubleBitmapCloudSheet) {
                return (DoubleBitmapCloudSheet) child;
            }
        }
        throw new AssertionError("no overcast sheet");
    }

    @Test
    public void thunderstormFlashesBoltsAndThunders() {
        showTime(DAY);
        List<String> sounds = new ArrayList<>();
        // The sound player is replaced so that every play only records its path, while enabling
        // and dispose do nothing.
        context.soundManager = new SoundPlayer(new SoundController("sounds")) {
            @Override
            public void setEnabled(boolean value) {
            }

            @Override
            public void play(String path, float volume, float pan, int loop) {
                sounds.add(path);
            }

            @Override
            public void dispose() {
            }
        };
        // The lowest byte of the sky gradient colour at position 0 is the brightness sample of the
        // dark night sky.
        int darkSky = sky.getModel().getSkyGradient().getColorAt(0f, new AlphaColor()).color & 0xff;
        List<Integer> boltsSeen = new ArrayList<>();
        List<Integer> flashSky = new ArrayList<>();
        Weather weather = new Weather();
        weather.sky.clouds.setValue("overcast");
        weather.sky.thunderstorm.setValue("yes");
        context.setWeather(weather);
        // At each flash start the listener records how many bolts the lightening box holds and the
        // same gradient byte, so the checks see the sky while the flash is on.
        context.getThunderModel().flashStartEvent.add((EventListener<BoltEvent>) e -> {
            boltsSeen.add(sky.getLighteningBox().getChildren().size());
            flashSky.add(sky.getModel().getSkyGradient().getColorAt(0f, new AlphaColor()).color & 0xff);
        });
        // One second of main-looper time must be enough for at least one flash and exactly one
        // thunder.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(boltsSeen.isEmpty());
        assertTrue(boltsSeen.get(0) > 0);
        assertTrue(flashSky.get(0) > darkSky);
        assertEquals(1, sounds.size());
        // The single sound path must be yolib/thunder- followed by 01 to 05.
        assertTrue(sounds.get(0).matches("yolib/thunder-0[1-5]"));
        // the bolts are gone, the sky dark again, until the next burst
        assertEquals(0, sky.getLighteningBox().getChildren().size());
        // After the burst, no bolts remain and the context's thunder light level is back to
        // exactly 0.
        assertEquals(0f, context.getThunderLightLevel(), 0f);
        weather.sky.thunderstorm.setValue("no");
        context.setWeather(weather);
        // With the storm turned off, 20 more seconds must bring no new thunder.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        assertEquals(1, sounds.size());
    }

    @Test
    public void sunGlowsInAClearSky() {
        showTime(DAY + 12 * 3_600_000L);
        // The glow is the first child of the sky part's sun glow; in a clear midday sky it must be
        // visible and scaled above 1.
        DisplayObject glow = landscape.getSkyPart().getSunGlow().getChildAt(0);
        assertTrue(glow.isVisible());
        assertTrue(glow.getScaleX() > 1f);
        showWeather("overcast", 0f);
        assertFalse(glow.isVisible());
    }

    /** Daylight hours of a month of June days at which the rainbow shows. */
    private int rainbowHours(RainbowBox box) {
        // Samples 30 days at hours 7 to 17, 330 hours in all; after each showTime, two seconds of
        // ticker time let a fade finish before the check.
        int shown = 0;
        for (int d = 0; d < 30; d++) {
            for (int h = 7; h < 18; h++) {
                showTime(DAY + d * 86_400_000L + h * 3_600_000L);
                // let any fade finish
                context.ticker.tick(context.ticker.getTime() + 2000);
                // An hour counts only when the box has a child and that first child is visible.
                if (box.getChildren().size() > 0 && box.getChildAt(0).isVisible()) {
                    shown++;
                }
            }
        }
        return shown;
    }

    /** A month of rain forecast in London, with the current weather partly cloudy at 18°. */
    private WeatherInterval rainyMonth(Weather weather) {
        // The location id and forecast are set on the context's location before the current
        // weather, so setWeather comes last.
        context.getLocation().id = "gn:2640729";
        WeatherInterval rainy = new WeatherInterval();
        // The interval runs from one day before DAY to 31 days after it, which covers all 30 days
        // that rainbowHours samples.
        rainy.setStart(DAY - 86_400_000L);
        rainy.setEnd(DAY + 31 * 86_400_000L);
        rainy.getWeather().sky.precipitation.mode = "rain";
        context.getLocation().weather.forecast.set(List.of(rainy));
        weather.sky.clouds.setValue("partlyCloudy");
        weather.temperature.setValue(18f);
        context.setWeather(weather);
        // The interval is returned so the caller can change its precipitation in place.
        return rainy;
    }

    @Test
    public void rainbowShowsSometimesOnRainyDays() {
        Weather weather = new Weather();
        WeatherInterval rainy = rainyMonth(weather);
        RainbowBox box = sky.getRainbowBox();
        int shown = rainbowHours(box);
        // about one hour in ten
        assertTrue("shown " + shown, shown > 5 && shown < 90);

        // The interval is changed in place and the current weather set again before sampling;
        // after that, no hour may show a rainbow.
        rainy.getWeather().sky.precipitation.mode = "no";
        context.setWeather(weather);
        assertEquals(0, rainbowHours(box));
    }

    @Test
    public void rainbowKeepsItsPlaceAsLiveTimeGoesOn() {
        rainyMonth(new Weather());
        RainbowBox box = sky.getRainbowBox();
        long time = DAY + 7 * 3_600_000L;
        // Steps hour by hour until the first visible rainbow, with the same two-second fade as
        // rainbowHours.
        for (; time < DAY + 30 * 86_400_000L; time += 3_600_000L) {
            showTime(time);
            context.ticker.tick(context.ticker.getTime() + 2000);
            if (box.getChildren().size() > 0 && box.getChildAt(0).isVisible()) break;
        }
        DisplayObject rainbow = box.getChildAt(0);
        assertTrue(rainbow.isVisible());
        float x = rainbow.getX();
        float y = rainbow.getY();
        // Ten minutes of live time later, the rainbow must stay where it was, within 0.01 in both
        // x and y.
        showTime(time + 10 * 60_000L);
        assertEquals(x, rainbow.getX(), 0.01f);
        assertEquals(y, rainbow.getY(), 0.01f);
    }
}
