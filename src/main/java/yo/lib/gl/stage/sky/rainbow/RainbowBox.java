/*
 * Decides whether a rainbow appears in the sky layer and draws it through a RainbowEffect that is
 * created the first time one is wanted. Sky-change and visibility events refresh a cached flag
 * that says whether rain falls between sunrise and sunset, then invalidate the box. doValidate
 * combines that flag with sun, temperature and a draw seeded per location and hour to set a target
 * visibility. A change of target starts a ticker-driven fade. updateRainbow multiplies the fade
 * alpha by altitude, cloud and air-distance factors on every layout or fade step.
 */
package yo.lib.gl.stage.sky.rainbow;

import java.util.List;
import java.util.Random;

import app.weather.thunder.ContextDelta;
import app.weather.thunder.LandscapeContext;
import yo.lib.mp.gl.landscape.sky.model.SkyModel;
import yo.lib.mp.gl.landscape.sky.model.SkyDelta;
import app.lib.model.weather.core.WeatherInterval;
import app.lib.model.weather.core.Weather;
import app.texture.Texture;
import rs.lib.gl.effect.RainbowEffect;
import rs.lib.mp.event.DeltaEvent;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.astro.AstroCalculator;
import rs.lib.mp.geo.EarthPosition;
import rs.lib.mp.math.MathUtil;
import rs.lib.mp.time.Clock;
import rs.lib.mp.time.Moment;

import yo.lib.gl.stage.sky.Sky;
import yo.lib.gl.stage.sky.SkyBox;
import yo.lib.gl.stage.CoreTexturesRepo;
import yo.lib.mp.model.location.LocationIds;
import yo.lib.mp.model.location.weather.CurrentWeather;
import yo.lib.mp.model.location.weather.ForecastWeather;
import yo.lib.mp.model.location.weather.LocationWeather;

public class RainbowBox extends SkyBox {
    private RainbowEffect myRainbow;
    private float myModelY = 0;
    private float myModelAlpha = 1;
    /**
     * Time value of the last layout randomisation; doValidate compares it with the moment's time.
     */
    private long myRandomiseDate = 0L;
    /**
     * Cached result of haveRainBetweenSunriseAndSunset, refreshed only when content is shown, on a
     * full sky change, or on a weather or location change.
     */
    boolean myHaveRainBetweenSunriseAndSunset = false;
    private boolean myTargetVisibility = false;
    private float myFadeAlpha = 0;
    private boolean myIsFading = false;
    /**
     * Fade step per millisecond of ticker time, so a full fade between 0 and 1 takes about 1000
     * ms.
     */
    private static final float FADE_ALPHA_SPEED_PER_MS = 0.001F;
    /**
     * Fade animation tick, removes itself when the fade is complete
     */
    private EventListener<Event> onFadeTick = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            long deltaMs = getLandscapeContext().ticker.deltaMs;
            boolean completed = false;
            // Moves myFadeAlpha toward the target by the elapsed ticker time and clamps it at 1 or
            // 0; at 0 the effect is also hidden so it stops drawing.
            if (myTargetVisibility) {
                myFadeAlpha += deltaMs * FADE_ALPHA_SPEED_PER_MS;
                if (myFadeAlpha > 1) {
                    completed = true;
                    myFadeAlpha = 1;
                }
            } else {
                myFadeAlpha -= deltaMs * FADE_ALPHA_SPEED_PER_MS;
                if (myFadeAlpha < 0) {
                    completed = true;
                    myFadeAlpha = 0;
                    myRainbow.setVisible(false);
                }
            }
            updateRainbow();
            // Removing the listener here pairs with the single add in setTargetVisibility, where
            // myIsFading keeps the listener from being registered twice.
            if (completed) {
                myIsFading = false;
                getLandscapeContext().ticker.onTick.remove(onFadeTick);
            }
        }
    };
    private Random myRandomGenerator = new Random();

    public RainbowBox(Sky sky) {
        super(sky);
    }

    /**
     * Check if there is rain between the sunrise and sunset
     */
    private boolean haveRainBetweenSunriseAndSunset() {
        LocationWeather cw = getLandscapeContext().getLocation().weather;
        CurrentWeather atodayForecast = cw.current;
        // Current conditions count only for today; otherwise, or if they show no rain, the
        // forecast intervals from local sunrise to local sunset are scanned.
        if (getLandscapeContext().moment.isToday() && atodayForecast.isLoaded()) {
            if (atodayForecast.weather.sky.precipitation.isRain()) {
                return true;
            }
        }
        ForecastWeather forecast = cw.forecast;
        if (!forecast.isLoaded()) {
            return false;
        }
        EarthPosition position = getLandscapeContext().getEarthPosition();
        double lat = position.getLatitude();
        double lon = position.getLongitude();
        Moment currentTime = getLandscapeContext().moment;
        float localTimeZoneOffset = currentTime.getTimeZone();
        AstroCalculator astro = new AstroCalculator();
        astro.setTime(currentTime.getTimeMs());
        long sunriseTime = astro.getSunrise(position);
        long sunsetTime = astro.getSunset(position);
        // With no sunrise or sunset, as in polar day or night, no rain is reported.
        if (sunriseTime == AstroCalculator.NO_EVENT || sunsetTime == AstroCalculator.NO_EVENT) {
            return false;
        }
        long sunriseLocalTime = Clock.toLocalTime(sunriseTime, localTimeZoneOffset);
        long sunsetLocalTime = Clock.toLocalTime(sunsetTime, localTimeZoneOffset);
        List<WeatherInterval> list = forecast.getIntervals();

        long timeMs = sunriseLocalTime;
        int i = forecast.findIntervalIndex(timeMs);
        // A sunrise before the first interval starts the scan at 0; if sunset is not found either,
        // n is -1 and the loop checks nothing.
        if (i == -1) {
            i = 0;
        }
        int n = forecast.findIntervalIndex(sunsetLocalTime);
        for(; i < n + 1; i++ ) {
            if (list.get(i).getWeather().sky.precipitation.isRain()) return true;
        }
        return false;
    }

    private void randomiseRainbow(RainbowEffect rainbow) {
        // draws from the seeded random generator whose values are not used
        myRandomGenerator.nextDouble();
        myRandomGenerator.nextDouble();
        myRandomGenerator.nextDouble();
        myRandomGenerator.nextDouble();
        // Radius falls in 350..550 and anchorX in -0.6..0.6, so the arc's x runs from -0.1 to 1.1
        // of the box width.
        float radius = (float)(350 + (myRandomGenerator.nextDouble() * 200));
        float anchorX = (float)(myRandomGenerator.nextDouble() * 0.6);
        if (myRandomGenerator.nextDouble() < 0.5) anchorX *= -1;
        float worldScale = 1;
        float width = getWidth() * worldScale;
        rainbow.setRadius(radius);
        float dyToH = radius - 198.0829f;
        // tilt is pi/2 minus acos(dyToH / radius); for radius 400, dyToH is about 201.9, the ratio
        // is about 0.505 and tilt about 0.53, so the angles run from about -2.61 to -0.53. Across
        // radii 350..550 the ratio stays near 0.43..0.64, inside acos's domain.
        float tilt = (float) (Math.PI/2 - (float) Math.acos(dyToH / radius));
        float degree = (float) Math.PI;
        rainbow.setAngles(-degree + tilt, -tilt);
        rainbow.setWidth(120 * worldScale);
        rainbow.setX(width / 2 + anchorX * width);
        // Kept as the offset that updateRainbow adds to the box height for the effect's y.
        myModelY = dyToH;
        myModelAlpha = 0.2333855f;
        updateRainbow();
    }

    /**
     * Set if the rainbow is to be seen or not
     */
    private void setTargetVisibility(boolean value) {
        // Showing takes effect at once so the fade-in is seen, while hiding waits for onFadeTick
        // to reach alpha 0. A fade already running just reverses direction on its next tick.
        if (myTargetVisibility == value) return;
        myTargetVisibility = value;
        if (value) {
            myRainbow.setVisible(true);
        }
        if (myIsFading) return;
        myIsFading = true;
        getLandscapeContext().ticker.onTick.add(onFadeTick);
        updateRainbow();
    }

    private void updateHaveRainBetweenSunriseAndSunset() {
        myHaveRainBetweenSunriseAndSunset = haveRainBetweenSunriseAndSunset();
    }

    /**
     * Set alpha based on:
     * * fade alpha
     * * rainbow alpha
     * * sun altitude factor
     * * clear sky factor multiplier
     * * distance factor influence alpha
     */
    private void updateRainbow() {
        myRainbow.setY(getHeight() + myModelY);
        double altitude = getLandscapeContext().getAstroState().getSun().position.altitude;
        float skyAlpha = 1 - getLandscapeContext().getWeather().sky.getCloudiness();
        float distanceAlpha = 1 - getLandscapeContext().air.distanceAirAlpha(1500);
        // Altitude 5..10 maps to 0..1; for example, altitude 7.5, cloudiness 0.5, full fade and a
        // distance factor of 1 give alpha 0.2333855 * 0.5 * 0.5, about 0.058.
        float predawnFactor = MathUtil.map((float) altitude, 5, 10, 0, 1);
        float alpha = myFadeAlpha * myModelAlpha * predawnFactor * skyAlpha * distanceAlpha;
        myRainbow.setAlpha(alpha);
    }

    @Override
    protected void doContentVisible(boolean value) {
        // Only showing triggers work; hiding is handled in doValidate through isContentVisible.
        if (!value) return;
        updateHaveRainBetweenSunriseAndSunset();
        invalidate();
    }

    @Override
    protected void doDispose() {
        if (myIsFading) {
            myIsFading = false;
            getLandscapeContext().ticker.onTick.remove(onFadeTick);
        }
        super.doDispose();
    }

    @Override
    protected void doSkyChange(DeltaEvent e) {
        SkyDelta event = (SkyDelta) e.delta;
        // Events with no full refresh, no context delta and no sky change are ignored. The rain
        // flag, which needs astronomy and forecast work, is recomputed only when weather or
        // location may have changed.
        if (!event.all && event.contextDelta == null && !event.skyChanged) return;
        if (event.all) {
            updateHaveRainBetweenSunriseAndSunset();
        } else {
            ContextDelta delta = event.contextDelta;
            if (delta != null && (delta.getWeatherChanged() || delta.getLocationChanged())) {
                updateHaveRainBetweenSunriseAndSunset();
            }
        }
        invalidate();
    }

    @Override
    protected void doValidate() {
        SkyModel sm = getSkyModel();
        LandscapeContext ldc = getLandscapeContext();
        Moment moment = ldc.moment;
        long time = moment.getTimeMs();
        // Without a visible sun, shown content or a ready context, the effect is hidden at once
        // with no fade, and the target is reset so a later show fades in again.
        if (!sm.isSunVisible() || !isContentVisible() || !ldc.isReady()) {
            if (myRainbow != null) {
                myRainbow.setVisible(false);
                myTargetVisibility = false;
            }
            return;
        }
        // Dividing by 3,600,000 ms gives an hour count, so the seed, and the draw below, change
        // once per hour of context time and per location.
        long day = ldc.getTimeMs()/(60*60*1000L);
        String locationId = ldc.getLocation().getId();
        long longLocationId = LocationIds.toLong(locationId);
        if (Clock.isNaN(longLocationId)) throw new IllegalStateException("Unexpected locationId, not a long, id=" + locationId);
        myRandomGenerator.setSeed((longLocationId + day) * 1111151);
        float random = myRandomGenerator.nextFloat();
        Weather weather = ldc.getWeather();
        float temperature = weather.temperature.getValue();
        boolean havePreconditions = weather.hasSun() && temperature >= 5 && temperature <= 25 && myHaveRainBetweenSunriseAndSunset && ldc.isReady();
        // Only draws below 0.1, about one seed in ten, allow a rainbow even when every weather
        // precondition holds.
        boolean rainbowCondition = havePreconditions && (random < 0.1f);
        // The effect and its texture are built only once a rainbow is first wanted; until then
        // validation stops at the null check below.
        if (rainbowCondition && myRainbow == null) {
            name = "RainbowBox";
            Texture texture = (Texture) CoreTexturesRepo.get(ldc.renderer).rainbow.getTexture();
            myRainbow = new RainbowEffect(texture);
            addChild(myRainbow);
        }
        if (myRainbow == null) return;
        setTargetVisibility(rainbowCondition);
        // setTargetVisibility must run before this check because it is what makes the effect
        // visible for a new target.
        if (!myRainbow.isVisible()) return;
        boolean newRandomis = Clock.isNaN(myRandomiseDate);
        // The generator was just reseeded, so randomiseRainbow gives the same layout for the same
        // location and hour. On live time it reruns whenever the time value has moved.
        if (newRandomis || (moment.isLive() && myRandomiseDate != time)) {
            myRandomiseDate = time;
            randomiseRainbow(myRainbow);
        }
        updateRainbow();
    }

    /**
     * Lays out the rainbow again directly; myRainbow must already exist.
     */
    public void test() {
        randomiseRainbow(myRainbow);
    }
}
