/*
 * Holds the state that one landscape shares with everything drawn on it, and announces each change
 * through onChange as a ContextDelta naming what changed. Time and place come in through
 * setTimeAndPlace, which moves the astro state and derives night from the sun's elevation; Day
 * works out the season on demand from the shown time and latitude. Weather comes in through
 * setWeather, which copies it, sets the air's visibility, recomputes the light and may start the
 * thunder model. The renderer's frame event drives the ticker, whose ticks feed the 30-second
 * Timer. After dispose() nothing more is announced and every listener list is cleared.
 */
package app.weather.thunder;

import rs.lib.mp.sound.SoundPlayer;

import app.lib.model.weather.core.Weather;
import rs.lib.mp.astro.AstroState;
import rs.lib.mp.geo.EarthPosition;
import rs.lib.mp.color.ColorUtils;
import rs.lib.mp.display.Stage;
import rs.lib.mp.event.DeltaEvent;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventDispatcher;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.gl.StageRenderer;
import rs.lib.mp.time.Moment;
import rs.lib.mp.time.Ticker;
import yo.lib.mp.model.location.LocationChange;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfos;
import yo.lib.mp.model.location.weather.LocationWeather;
import yo.lib.gl.stage.landscape.context.AirModel;
import yo.lib.gl.stage.landscape.context.LightModel;

/**
 * Shared state of the running landscape: its renderer and stage, the frame ticker, play state,
 * the weather shown, light and air, the parallax setting and the sound manager. Every change is
 * announced once through {@link #onChange} as a {@link DeltaEvent} carrying a {@link ContextDelta}.
 * The weather comes in through {@link #setWeather} (the hand-off from the location's moment model).
 */
public class LandscapeContext {
    public static final int MODE_DEFAULT = 0;
    /** The saved view transform is not restored in this mode. */
    public static final int MODE_IGNORE_TRANSFORM = 4;

    public final StageRenderer renderer;
    /**
     * Ticked once per renderer frame by onFrame; setPlay pauses it.
     */
    public final Ticker ticker = new Ticker();
    /**
     * Dispatched only through apply(), which stays silent once the context is disposed.
     */
    public final EventDispatcher<DeltaEvent> onChange = new EventDispatcher<>();
    public final LightModel light = new LightModel();
    public final AirModel air = new AirModel();
    public final Settings settings = new Settings();
    public final SkyInfo skyInfo = new SkyInfo();
    /** Set by the host to its sound manager; null when there is no sound. */
    public Object soundManager;
    public int mode = MODE_DEFAULT;
    public boolean previewMode;
    /** The chance that a person of the landscape wears a medical mask, where masks are allowed. */
    public float maskChance = 0.3f;
    /**
     * Stored and read back only; nothing in this class combines it with maskChance.
     */
    private boolean maskAllowed;

    private final Stage stage;
    /**
     * Owned by the context: setWeather copies into it, so the caller's object is not kept.
     */
    private final Weather weather = new Weather();
    private final EventDispatcher<Event> onPlayChange = new EventDispatcher<>();
    /**
     * Starts true; setPlay acts only on a real change.
     */
    private boolean play = true;
    private boolean parallaxEnabled;
    /**
     * Read together with previewMode in isParallaxAllowed, so a preview disallows parallax even
     * while this is true.
     */
    private boolean parallaxAllowed = true;
    private boolean animated = true;
    private boolean visible = true;
    private int bottomInset;
    /**
     * Once true, apply() drops every announcement and dispose() returns at once.
     */
    private boolean disposed;
    /** The sun and the moon over the landscape's place at its time; see setTimeAndPlace(). */
    public final AstroState astro = new AstroState();
    /** Animation switch and updater, for the landscape host. */
    public final LandscapeContextModel model = new LandscapeContextModel(this);
    /** The time of day. */
    public final yo.lib.gl.stage.landscape.context.DayModel dayModel = new yo.lib.gl.stage.landscape.context.DayModel(this);

    /** The scenes shown over the landscape (the alarm prompt). */
    public final yo.app.scene.alarm.SceneHolder sceneHolder = new yo.app.scene.alarm.SceneHolder();
    private final EarthPosition earthPosition = new EarthPosition();
    /**
     * Starts at construction time; the constructor computes the astro state from it until
     * setTimeAndPlace moves it.
     */
    private long timeMs = System.currentTimeMillis();
    /** The day shown (its season). */
    public final Day day = new Day();
    /** The moment shown: its time follows setTimeAndPlace(); the time zone is the location's. */
    public final Moment moment = new Moment();
    /** The location shown, with its current weather and forecast; its id is null until one is set. */
    private final Location location = new Location();
    /** Made on first use (a thunderstorm or the sky's lightning asking for it). */
    private ThunderModel thunderModel;
    private boolean amelieEnabled = true;
    /** Slow landscape timers over the frame ticks. */
    public final Timer timer = new Timer();

    /**
     * Bridges the renderer's frame event to the ticker, so the landscape advances one tick per
     * rendered frame; dispose() removes it again.
     */
    private final EventListener<Object> onFrame = new EventListener<Object>() {
        @Override
        public void onEvent(Object value) {
            ticker.tick();
        }
    };

    /** The UI theme's fonts for text the landscape draws. */
    public rs.lib.mp.display.text.FontStyle mediumFontStyle;
    public rs.lib.mp.display.text.FontStyle smallFontStyle;
    /** Share of the photo's middle mask in use, 0..1 (remote setting). */
    public float medMaskPercent;
    private boolean magicEnabled = true;

    /** The renderer that drives the stage (its thread runs the landscape). */
    public StageRenderer getEngine() {
        return renderer;
    }

    /** Whether photo landscapes show their animated touches. */
    public boolean isMagicEnabled() {
        return magicEnabled;
    }

    public void setMagicEnabled(boolean value) {
        magicEnabled = value;
    }

    /**
     * Takes the stage from the renderer, so the renderer must not be null here; the two-argument
     * form accepts a null renderer, and then no frames drive the ticker.
     */
    public LandscapeContext(StageRenderer renderer) {
        this(renderer, renderer.getStage());
    }

    public LandscapeContext(StageRenderer renderer, Stage stage) {
        this.renderer = renderer;
        this.stage = stage;
        // Computes the sun and moon once, so light and night have a basis before the first
        // setTimeAndPlace.
        astro.update(timeMs, earthPosition);
        if (renderer != null) {
            renderer.frameEvent.add(onFrame);
        }
    }

    public yo.lib.gl.stage.landscape.context.DayModel getDayModel() {
        return dayModel;
    }

    public Stage getStage() {
        return stage;
    }

    public StageRenderer getRenderer() {
        return renderer;
    }

    public Ticker getTicker() {
        return ticker;
    }

    public EventDispatcher<DeltaEvent> getOnChange() {
        return onChange;
    }

    public LightModel getLight() {
        return light;
    }

    /** The light model, under the name actors use (lights on after dark). */
    public LightModel getLighting() {
        return light;
    }

    public AirModel getAir() {
        return air;
    }

    public Settings getSettings() {
        return settings;
    }

    public Object getSoundManager() {
        return soundManager;
    }

    /** The sound player of the landscape, null when it has none. */
    public SoundPlayer getSoundContext() {
        // Any other kind of sound manager, or none at all, yields null.
        return soundManager instanceof SoundPlayer ? (SoundPlayer) soundManager : null;
    }

    /** Day or night, as the light tells it. */
    public LightModel getTimeOfDay() {
        return light;
    }

    // Play state

    public boolean isPlay() {
        return play;
    }

    /**
     * Setting the same value again does nothing and dispatches nothing. Pausing the ticker stops
     * the frame ticks from advancing, and a thunder model, once made, is switched on and off with
     * play.
     */
    public void setPlay(boolean value) {
        if (play == value) {
            return;
        }
        play = value;
        ticker.setPaused(!value);
        if (thunderModel != null) {
            thunderModel.setEnabled(value);
        }
        // Play changes go to onPlayChange, not onChange, so onChange listeners are not told of
        // them.
        onPlayChange.dispatch(new Event("playChange"));
    }

    public EventDispatcher<Event> getOnPlayChange() {
        return onPlayChange;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean value) {
        visible = value;
    }

    // Weather

    /** The weather shown; read it, do not change it: changes come through setWeather(). */
    public Weather getWeather() {
        return weather;
    }

    /** Takes over the weather to show (copied), updating light and air, and announces it. */
    public void setWeather(Weather value) {
        // Copies into the owned weather object, so later changes to the caller's object do not
        // reach the landscape.
        weather.copyFrom(value);
        ContextDelta delta = new ContextDelta();
        delta.weather = true;
        // NaN means the weather gives no visibility; the air then falls back to its default, which
        // Fog.getDensity also reads.
        float visibility = weather.visibility.value.getValue();
        air.visibilityM = Float.isNaN(visibility) ? AirModel.DEFAULT_VISIBILITY_M : visibility;
        // Light is recomputed into the same delta, so one event may report both weather and light.
        updateLight(delta);
        apply(delta);
        // An existing thunder model is updated on every weather change, storm or not; with no
        // model yet, only a thunderstorm creates one through getThunderModel().
        if (thunderModel != null || weather.sky.isThunderstorm()) {
            getThunderModel().onUpdate(null);
        }
    }

    // Thunder

    /** The thunderstorm of this landscape: bolts, thunder and flashes while the weather has one. */
    public ThunderModel getThunderModel() {
        // Made on first request; a model made while paused starts disabled to match the play
        // state, then updates once against the current weather.
        if (thunderModel == null) {
            thunderModel = new ThunderModel(this);
            if (!play) {
                thunderModel.setEnabled(false);
            }
            thunderModel.onUpdate(null);
        }
        return thunderModel;
    }

    /** Extra light of the lightning flashes now, 0..1. */
    public float getThunderLightLevel() {
        // Zero until a thunder model exists, so no flash light is added before any storm.
        return thunderModel == null ? 0f : thunderModel.getLightLevel();
    }

    /** Called by the thunder model when its flashes brighten or fade: the light changed. */
    public void onThunderIntensityChange() {
        // Reported as a light change only, so listeners recolour without re-reading the weather.
        ContextDelta delta = new ContextDelta();
        delta.light = true;
        apply(delta);
    }

    // Shaped clouds

    /** Whether a cloud may now and then take a shape (an animal, a toy...). */
    public boolean isAmelieEnabled() {
        return amelieEnabled;
    }

    public void setAmelieEnabled(boolean value) {
        if (amelieEnabled == value) {
            return;
        }
        amelieEnabled = value;
        // A change here makes every listener re-read everything, through a delta with all set.
        invalidateAll();
    }

    /**
     * Strength of the white tint laid over snow parts in computeColorTransform, 0..1.
     */
    private static final float SNOW_COVER = 0.8f;
    private static final int NIGHT_LIGHT = 0x4a5a8c;
    private static final int NIGHT_AMBIENT = 0x2a3350;

    /** Sets the light (for example from the sky model) and announces a change. */
    public void setLight(int color, int ambientColor, boolean night) {
        // Announces only when the light model reports a change, so repeating the same values is
        // silent.
        if (setLightState(color, ambientColor, night)) {
            ContextDelta delta = new ContextDelta();
            delta.light = true;
            apply(delta);
        }
    }

    private boolean setLightState(int color, int ambientColor, boolean night) {
        return light.update(color, ambientColor, night);
    }

    /** Night while the landscape's own sun is below the horizon, at its time and place (see setTimeAndPlace()). */
    private void updateLight(ContextDelta delta) {
        // Negative sun elevation counts as night and selects the night colours; otherwise both
        // light and ambient are plain white.
        boolean night = astro.sun.position.elevation < 0;
        // Only raises the flag on a change; the caller applies the delta.
        if (setLightState(night ? NIGHT_LIGHT : 0xffffff, night ? NIGHT_AMBIENT : 0xffffff, night)) {
            delta.light = true;
        }
    }

    /** Wind speed in m/s (signed by direction where known), NaN when the weather has none. */
    public float getWindSpeed() {
        // findWindSpeed() and windSpeed() return this same value.
        return weather.wind.speed.getValue();
    }

    public float findWindSpeed() {
        return getWindSpeed();
    }

    public float windSpeed() {
        return getWindSpeed();
    }

    public boolean isMaskAllowed() {
        return maskAllowed;
    }

    public void setMaskAllowed(boolean value) {
        maskAllowed = value;
    }

    // Time and place

    public AstroState getAstro() {
        return astro;
    }

    public AstroState getAstroState() {
        return astro;
    }

    /** The time shown, UTC ms. */
    public long getTimeMs() {
        return timeMs;
    }

    public EarthPosition getEarthPosition() {
        return earthPosition;
    }

    /** Moves the landscape to a time (UTC ms) and place: the sun and moon follow, and the light (night while the sun is down); announced as time/location. */
    public void setTimeAndPlace(long utcTimeMs, EarthPosition place) {
        // The same place and time again is a no-op that announces nothing.
        boolean placeChanged = !earthPosition.equals(place);
        if (!placeChanged && timeMs == utcTimeMs) {
            return;
        }
        // The season is read before time and place change so it can be compared afterwards; moving
        // from late February to early March in the north flips winter to spring and sets the
        // season flag.
        String seasonId = day.getSeasonId();
        timeMs = utcTimeMs;
        moment.setTimeMs(utcTimeMs);
        // Coordinates are copied into the owned position rather than keeping the caller's object.
        earthPosition.latitude = place.latitude;
        earthPosition.longitude = place.longitude;
        astro.update(timeMs, earthPosition);
        ContextDelta delta = new ContextDelta();
        // time is always set here, even when only the place changed.
        delta.time = true;
        delta.location = placeChanged;
        delta.season = !seasonId.equals(day.getSeasonId());
        updateLight(delta);
        apply(delta);
    }

    public Location getLocation() {
        return location;
    }

    /** Ready once a location is shown. */
    public boolean isReady() {
        // False until Location.select has been given a non-null id.
        return location.id != null;
    }

    /** The landscape's location manager: the location shown and its change signal. */
    public Location getLocationManager() {
        return location;
    }

    /**
     * The location a landscape shows: its id and weather. {@link #onChange} carries a
     * {@link DeltaEvent} with a {@link LocationChange}: switched when another location is shown,
     * not switched when the shown location's info was replaced.
     */
    public static final class Location {
        public String id;
        public final LocationWeather weather = new LocationWeather();
        public final EventDispatcher<Event> onChange = new EventDispatcher<>();
        private LocationInfo info;

        public String getId() {
            return id;
        }

        /** Shows the location of that id; a different id or info is announced on onChange. */
        public void select(String id) {
            // The info is looked up on each call, so selecting the same id again still announces
            // when the stored info object was replaced.
            LocationInfo newInfo = id == null ? null : LocationInfos.INSTANCE.get(id);
            // Compares ids with null allowed: null to "a" is switched, while "a" to "a" with new
            // info is not.
            boolean switched = !java.util.Objects.equals(this.id, id);
            if (!switched && info == newInfo) {
                return;
            }
            this.id = id;
            info = newInfo;
            // The event carries a LocationChange, not a ContextDelta, on the location's own
            // onChange.
            onChange.dispatch(new DeltaEvent(Event.CHANGE, new LocationChange(switched)));
        }

        /** The info of the location shown, null when none is shown or it is not known. */
        public LocationInfo getCurrentLocation() {
            // Looked up afresh rather than returning the stored info, so it follows the current
            // LocationInfos entry.
            return id == null ? null : LocationInfos.INSTANCE.get(id);
        }
    }

    // Parallax, animation, layout

    public boolean isParallaxEnabled() {
        return parallaxEnabled;
    }

    public void setParallaxEnabled(boolean value) {
        if (parallaxEnabled == value) {
            return;
        }
        parallaxEnabled = value;
        ContextDelta delta = new ContextDelta();
        delta.parallax = true;
        apply(delta);
    }

    /** Whether the device and mode allow parallax at all (previews don't). */
    public boolean isParallaxAllowed() {
        // setParallaxEnabled and setParallaxAllowed both announce through the parallax flag, which
        // isParallaxAffected() reads.
        return parallaxAllowed && !previewMode;
    }

    public void setParallaxAllowed(boolean value) {
        if (parallaxAllowed == value) {
            return;
        }
        parallaxAllowed = value;
        ContextDelta delta = new ContextDelta();
        delta.parallax = true;
        apply(delta);
    }

    public boolean isAnimated() {
        return animated;
    }

    public void setAnimated(boolean value) {
        animated = value;
    }

    public int getBottomInset() {
        return bottomInset;
    }

    public void setBottomInset(int value) {
        bottomInset = value;
    }

    // Changes

    /** Announces a change to every listener of onChange. */
    public void apply(ContextDelta delta) {
        // Once disposed, changes are dropped silently, since dispose() has already removed the
        // listeners.
        if (disposed) {
            return;
        }
        onChange.dispatch(new DeltaEvent(Event.CHANGE, delta));
    }

    /** Announces that everything changed (for example after a landscape switch). */
    public void invalidateAll() {
        ContextDelta delta = new ContextDelta();
        delta.all = true;
        apply(delta);
    }

    // Colour

    /**
     * Colour transform for an object at this distance (metres): lit by the light colour,
     * then covered by the air in front of it. partName may be null.
     */
    public static void applyColorTransform(LandscapeContext context, float[] ct, float distance, String partName) {
        // applyDistanceTransform and the findColorTransform and updateColorTransform forms all end
        // in computeColorTransform with the same result.
        context.computeColorTransform(ct, distance, partName);
    }

    public static void applyDistanceTransform(LandscapeContext context, float[] ct, float distance, String partName) {
        context.computeColorTransform(ct, distance, partName);
    }

    public void computeColorTransform(float[] ct, float distance) {
        computeColorTransform(ct, distance, null);
    }

    public void computeColorTransform(float[] ct, float distance, String partName) {
        // Starts from identity, so whatever ct held before is discarded.
        ColorUtils.identity(ct);
        if ("snow".equals(partName)) {
            // Snow lies white over the material, then takes the light like it.
            ColorUtils.tint(ct, 0xffffff, SNOW_COVER);
        }
        // The light colour multiplies the whole transform, snow tint included.
        ColorUtils.multiply(ct, ColorUtils.setColor(ColorUtils.createTransform(), light.getColor()));
        // NaN distance means no air cover, so only the light is applied.
        if (Float.isNaN(distance)) {
            return;
        }
        float airAlpha = air.distanceAirAlpha(distance);
        // Objects whose air alpha is zero or less keep just the lit colour.
        if (airAlpha <= 0f) {
            return;
        }
        float[] cover = ColorUtils.createTransform();
        // The air colour is itself lit by the light.
        int lit = multiplyRgb(air.color, light.getColor());
        // The lit air colour is blended over the object with airAlpha as its strength, then
        // combined into ct.
        ColorUtils.tint(cover, lit, airAlpha);
        ColorUtils.multiply(ct, cover);
    }

    /** The same as computeColorTransform(ct, distance). */
    public void updateColorTransform(float[] ct, float distance) {
        computeColorTransform(ct, distance, null);
    }

    public void findColorTransform(float[] ct, float distance) {
        computeColorTransform(ct, distance, null);
    }

    public void findColorTransform(float[] ct, float distance, String partName) {
        computeColorTransform(ct, distance, partName);
    }

    private static int multiplyRgb(int a, int b) {
        // Multiplies each channel as a fraction of 255: 0xff8000 with 0x808080 gives r
        // 255*128/255=128, g 128*128/255=64, b 0, that is 0x804000; each channel stays within
        // 0..255.
        int r = ((a >> 16) & 255) * ((b >> 16) & 255) / 255;
        int g = ((a >> 8) & 255) * ((b >> 8) & 255) / 255;
        int bl = (a & 255) * (b & 255) / 255;
        return (r << 16) | (g << 8) | bl;
    }

    // Life cycle

    public boolean isDisposed() {
        return disposed;
    }

    /**
     * A second call does nothing. The first disposes the thunder model, detaches from the
     * renderer's frames and clears every listener list, the ticker's and the Timer's included.
     */
    public void dispose() {
        if (disposed) {
            return;
        }
        disposed = true;
        if (thunderModel != null) {
            thunderModel.dispose();
        }
        if (renderer != null) {
            renderer.frameEvent.remove(onFrame);
        }
        onChange.removeAll();
        onPlayChange.removeAll();
        ticker.onTick.removeAll();
        timer.onTick30.removeAll();
    }

    /** User settings the landscape reads. */
    public static final class Settings {
        /** The user's own sky colour behind landscapes without sky. */
        public final Option useCustomColor = new Option();
        /**
         * Ids of features turned on; an absent id reads as off, and setting the same value twice
         * is harmless.
         */
        private final java.util.Set<Integer> enabled = new java.util.HashSet<>();

        /** Whether the numbered landscape feature is on (5: the flag is raised when it appears). */
        public boolean isEnabled(int id) {
            return enabled.contains(id);
        }

        public void setEnabled(int id, boolean value) {
            if (value) enabled.add(id); else enabled.remove(id);
        }
    }

    public static final class Option {
        private boolean enabled;

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean value) {
            enabled = value;
        }
    }

    /** The user's sky colour (RGB), used when settings.useCustomColor is on. */
    public static final class SkyInfo {
        /**
         * The default colour until the host sets one.
         */
        public int color = 0x87b5e0;
    }

    /**
     * Indexed by ((month + 1) % 12) / 3 in Day.getSeasonId(), so the order matters.
     */
    private static final String[] SEASONS = {"winter", "spring", "summer", "autumn"};

    private String seasonOverride;

    /** The fog or mist of the weather shown. */
    public final Fog fog = new Fog();

    public final class Fog {
        /** Whether the weather has fog or mist. */
        public boolean isActive() {
            // Any non-empty fog value counts as fog; null or empty means none.
            String value = weather.sky.fog.getValue();
            return value != null && !value.isEmpty();
        }

        /** How thick it is (0..1): full at no visibility, none at 1 km and beyond. */
        public float getDensity() {
            if (!isActive()) {
                return 0f;
            }
            // Falls linearly with visibility and is clamped to 0..1: 250 m gives 0.75, and 2000 m
            // gives 0.
            return Math.max(0f, Math.min(1f, 1f - air.visibilityM / 1000f));
        }
    }

    /** The day, under the names some parts read its season by. */
    public Day getCalendar() {
        return day;
    }

    public Day getInfo() {
        return day;
    }

    /** Shows a season whatever the date (null goes back to the date's); announced as a season change. */
    public void setSeasonOverride(String seasonId) {
        // Compares the season before and after, so an override equal to the season already shown
        // announces nothing.
        String old = day.getSeasonId();
        seasonOverride = seasonId;
        if (!old.equals(day.getSeasonId())) {
            ContextDelta delta = new ContextDelta();
            delta.season = true;
            apply(delta);
        }
    }

    /** The day at the landscape's time and place. */
    public final class Day {
        public String getSeason() {
            return getSeasonId();
        }

        /**
         * "winter", "spring", "summer" or "autumn": three months each (December to February is
         * winter in the north), half a year apart in the south.
         */
        public String getSeasonId() {
            if (seasonOverride != null) {
                return seasonOverride;
            }
            // The month is read in UTC from the time shown.
            java.util.Calendar c = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
            c.setTimeInMillis(timeMs);
            int month = c.get(java.util.Calendar.MONTH);
            if (earthPosition.latitude < 0) {
                // Southern latitudes shift the month by six: January (0) becomes 6, and ((6 + 1) %
                // 12) / 3 = 2 gives summer.
                month = (month + 6) % 12;
            }
            // Adding one puts December (11) with January and February: (11 + 1) % 12 = 0, and 0 /
            // 3 = 0 gives winter; March (2) gives 3 / 3 = 1, spring.
            return SEASONS[((month + 1) % 12) / 3];
        }
    }

    /**
     * Ticks every 30 seconds of played landscape time: the frame ticks are summed while the
     * landscape plays, so a paused landscape holds its timer.
     */
    public final class Timer {
        public static final long TICK30_MS = 30_000L;
        public final EventDispatcher<Event> onTick30 = new EventDispatcher<>();
        private long elapsed;

        private final EventListener<Event> onTick = new EventListener<Event>() {
            @Override
            public void onEvent(Event e) {
                // Reads the context's play flag, so ticks that arrive while paused are not
                // counted.
                if (!play) {
                    return;
                }
                // A large sum fires several ticks in one pass: 65000 fires twice and keeps 5000
                // for the next round.
                elapsed += ticker.getDelta();
                while (elapsed >= TICK30_MS) {
                    elapsed -= TICK30_MS;
                    onTick30.dispatch(new Event("tick30"));
                }
            }
        };

        Timer() {
            // Registered at construction; dispose() clears the ticker's listeners, which removes
            // it too.
            ticker.onTick.add(onTick);
        }
    }
}
