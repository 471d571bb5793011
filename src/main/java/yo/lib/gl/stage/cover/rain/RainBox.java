/*
 * Shows rain over the landscape stage and plays a looping rain sound, driven by the landscape
 * context's weather, wind and light. The sheet is created lazily the first time content becomes
 * visible. After that, weather or full context changes run update(), which toggles sheet
 * visibility, pushes wind speed and density, picks the sound volume by intensity and reapplies the
 * light-based alpha. Light-only changes just rerun reflectLight() while the sheet is visible.
 * Content play and visibility are forwarded to the sheet and the sound loop, and disposal releases
 * both before the base class.
 */
package yo.lib.gl.stage.cover.rain;

import yo.lib.gl.stage.CoreTexturesRepo;
import app.weather.thunder.ContextDelta;
import app.weather.thunder.LandscapeContext;
import app.lib.model.weather.core.part.RainIntensity;
import app.lib.model.weather.core.part.Precipitation;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import app.sound.SoundLoop;
import app.sound.SoundManager;
import app.texture.Texture;

import rs.lib.mp.Diagnostics;
import rs.lib.mp.Log2;
import rs.lib.mp.color.ColorUtil;
import rs.lib.mp.event.DeltaEvent;

import yo.lib.gl.stage.StagePartBox;

public final class RainBox extends StagePartBox {
    public static final Companion Companion = new Companion(null);
    /**
     * Scales every per-intensity volume before it is clamped to 0..1; at 1.0 the volume is
     * unchanged.
     */
    public static final float VOLUME_FACTOR = 1.0f;
    /**
     * Null until doContentVisible(true) first runs; getSheet() throws while it is null, so code
     * that may run earlier checks this field directly.
     */
    public RainSheet sheet;
    /**
     * Intensity the sound was last set up for, null when silent; updateSound() returns early when
     * the same value repeats, so the loop is only reconfigured on a change.
     */
    private String intensitySoundId;
    private SoundLoop soundLoop;

    public RainBox(LandscapeContext landscapeContext) {
        super(landscapeContext);
        name = "rainBox";
    }

    /**
     * The luminance of the ambient color is mapped through the interpolator and multiplied by the
     * preset's alpha factor for the current intensity. Example: an interpolated 0.8 with a factor
     * of 0.5 gives a sheet alpha of 0.4.
     */
    private final void reflectLight() {
        int color = getLandscapeContext().light.getAmbientColor();
        float luminance = ColorUtil.luminance(color);
        float floatValue = AmbientBrightnessToRainAlphaInterpolator.instance.get(luminance);
        Precipitation precipitationState = getLandscapeContext().getWeather().sky.precipitation;
        String intensity = precipitationState.intensity;
        if (intensity == null) {
            Log2.log("RainBox, intensity = null, skipped");
            return;
        }
        RainIntensity.Preset preset = RainIntensity.presets.get(intensity);
        // An unknown intensity is reported to diagnostics with its value, then falls back to the
        // regular preset so the alpha is still set.
        if (preset == null) {
            Diagnostics.Companion diagnostics = Diagnostics.Companion;
            diagnostics.putString("intensity", intensity);
            diagnostics.reportError(new IllegalStateException("Unexpected rain intensity"));
            preset = RainIntensity.presets.get("regular");
        }
        getSheet().setAlpha(floatValue * preset.alphaFactor);
    }

    /**
     * When it is not raining the sheet is hidden and the sound stopped, and nothing else changes;
     * otherwise wind, density, sound and light are refreshed in that order.
     */
    private final void update() {
        Precipitation precipitationState = getLandscapeContext().getWeather().sky.precipitation;
        boolean isRain = precipitationState.isRain();
        getSheet().setVisible(isRain);
        if (!isRain) {
            updateSound(null);
            return;
        }
        String intensity = precipitationState.intensity;
        float density = precipitationState.getDensity();
        float windSpeed = getLandscapeContext().getWindSpeed();
        // An unknown wind speed becomes 5 m/s, the same default the sheet gets when it is created.
        if (Float.isNaN(windSpeed)) {
            Log2.log("RainBox.findRainAngle(), wind speed is unknown.");
            windSpeed = 5.0f;
        }
        getSheet().setWindSpeedMs(windSpeed);
        getSheet().setDensity(density);
        updateSound(intensity);
        reflectLight();
    }

    /**
     * A null intensity deactivates the loop without disposing it, so later rain reuses it. The
     * loop is built only when a sound manager exists, but intensitySoundId is recorded either way,
     * so the same intensity is not retried until it changes.
     */
    private final void updateSound(String intensity) {
        SoundManager soundManager;
        if (Intrinsics.areEqual(this.intensitySoundId, intensity)) {
            return;
        }
        this.intensitySoundId = intensity;
        if (intensity == null) {
            SoundLoop soundLoop2 = this.soundLoop;
            if (soundLoop2 != null) {
                soundLoop2.setActive(false);
            }
        } else if ((soundManager = getSoundManager()) != null) {
            if (this.soundLoop == null) {
                SoundLoop soundLoop3 = new SoundLoop(soundManager, "yolib/rain_universal1.ogg");
                this.soundLoop = soundLoop3;
                soundLoop3.channel = 10;
            }
            // Light gives 0.3, regular 0.6, any other intensity 1.0; e.g. "regular" gives 0.6 *
            // VOLUME_FACTOR = 0.6 after clamping.
            float volume = 1.0f;
            if (Intrinsics.areEqual("light", intensity)) {
                volume = 0.3f;
            }
            if (Intrinsics.areEqual("regular", intensity)) {
                volume = 0.6f;
            }
            SoundLoop soundLoop4 = this.soundLoop;
            if (soundLoop4 != null) {
                soundLoop4.setPan(0.0f);
                soundLoop4.setVolume(Math.min(1.0f, Math.max(0.0f, volume * VOLUME_FACTOR)));
                // The loop follows the box's current play state, so a newly activated sound stays
                // paused while content is paused.
                soundLoop4.setPlay(isContentPlay());
                soundLoop4.setActive(true);
            }
        }
    }

    @Override // yo.lib.gl.stage.StagePartBox
    protected void doContentPlay(boolean play) {
        getSheet().setPlay(play);
        SoundLoop soundLoop2 = this.soundLoop;
        if (soundLoop2 != null) {
            soundLoop2.setPlay(play);
        }
    }

    /**
     * Hiding only disables an existing sheet. Showing creates the sheet on first use, adds it as a
     * child and keeps it invisible until update() decides whether it is raining. It then refreshes
     * from the weather and enables the sheet.
     */
    @Override // yo.lib.gl.stage.StagePartBox
    protected void doContentVisible(boolean visible) {
        if (!visible) {
            RainSheet rainSheet = this.sheet;
            if (rainSheet != null) {
                getSheet().setEnabled(false);
                return;
            }
            return;
        }
        if (this.sheet == null) {
            setSheet(new RainSheet((Texture) CoreTexturesRepo.get(getLandscapeContext().renderer).getRainTextureHolder().getTexture()));
            addChild(getSheet());
            getSheet().setVisible(false);
            getSheet().setEnabled(isContentVisible());
            getSheet().setWindSpeedMs(5.0f);
            getSheet().setPlay(isContentPlay());
        }
        update();
        getSheet().setEnabled(true);
    }

    /**
     * The sound loop and the sheet are released before the base disposal; the isDisposed() check
     * keeps an already disposed sheet from being disposed again.
     */
    @Override // yo.lib.gl.stage.StagePartBox
    protected void doDispose() {
        if (!(this.soundLoop == null)) {
            SoundLoop soundLoop2 = this.soundLoop;
            if (soundLoop2 != null) {
                soundLoop2.dispose();
            }
        }
        if (!(this.sheet == null) && !getSheet().isDisposed()) {
            getSheet().dispose();
        }
        super.doDispose();
    }

    /**
     * The sheet is sized to the box and placed at the box's midpoint. The sheet turns this size
     * into a square field whose side is the diagonal.
     */
    @Override // yo.lib.gl.stage.StagePartBox
    protected void doLayout() {
        float f = 0;
        getSheet().setSize((int) getWidth(), (int) getHeight());
        getSheet().setX(f + (getWidth() / 2.0f));
        getSheet().setY(f + (getHeight() / 2.0f));
    }

    /**
     * Weather or full changes rerun update(). Light changes only retouch alpha, and only when the
     * sheet exists and is visible.
     */
    @Override // yo.lib.gl.stage.StagePartBox
    protected void doStageChange(DeltaEvent e) {
        ContextDelta delta = (ContextDelta) e.delta;
        if (delta.all || delta.weather) {
            update();
        }
        if (!(this.sheet == null)) {
            if (delta.light && getSheet().isVisible()) {
                reflectLight();
            }
        }
    }

    /**
     * Throws an uninitialized-property exception until the sheet has been created.
     */
    public final RainSheet getSheet() {
        RainSheet rainSheet = this.sheet;
        if (rainSheet != null) {
            return rainSheet;
        }
        Intrinsics.throwUninitializedPropertyAccessException("sheet");
        throw null;
    }

    public final void setSheet(RainSheet rainSheet) {
        this.sheet = rainSheet;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }
}
