/*
 * Draws an overcast cloud layer for the sky: a two-layer scrolling cloud sheet, plus a quad that
 * fills the strip between the sky's bottom level and the horizon with the air color. Content
 * visibility and sky change events call update, which reads the weather's overcast transition
 * phase, shows or hides the sheet and invalidates. The real work happens later in doValidate,
 * which sizes the sheet, sets wind-driven layer speeds, tints the cloud colors by clamped light
 * and fades them by the phase. doValidate rebuilds the cover gradient only when the air color or
 * its alpha changes, and it keeps the phase and the last cover values between validations.
 */
package yo.lib.gl.stage.sky.clouds;

import java.util.ArrayList;

import app.weather.thunder.ContextDelta;
import yo.lib.mp.gl.landscape.sky.model.SkyDelta;
import yo.lib.mp.gl.landscape.sky.model.SkyModel;

import rs.lib.mp.display.DisplayUtils;
import app.gfx.ColoredQuad;
import app.util.Strings;

import kotlin.math.MathKt;

import rs.lib.mp.Diagnostics;
import rs.lib.mp.color.HslConverter;
import rs.lib.mp.color.ColorUtil;
import rs.lib.mp.color.HslColor;
import rs.lib.mp.color.ColorStop;
import rs.lib.mp.event.DeltaEvent;

import yo.lib.gl.stage.sky.ClassicSky;
import yo.lib.gl.stage.sky.SkyBox;

public final class OvercastBox extends SkyBox {
    private final DoubleBitmapCloudSheet sheet = new DoubleBitmapCloudSheet();
    private final ColoredQuad horizonQuad = new ColoredQuad();
    /**
     * Scratch HSL color reused by doValidate whenever it clamps the light color.
     */
    private final HslColor tempHsl = new HslColor(0.0F, 0.0F, 0.0F, 7, null);
    /**
     * Set by update and clamped to 0..1 in doValidate, where it becomes the alpha of both cloud
     * layers.
     */
    private float transitionPhase = 1.0F;
    /**
     * Cached cover color and alpha that let doValidate skip rebuilding the gradient; both start at
     * 0.
     */
    private int lastCoverColor;
    private float lastTopCoverAlpha;
    private int foreground;
    private int background;

    public OvercastBox(ClassicSky sky) {
        super(sky);
        this.sheet.setTexture(sky.getOvercastTexture());
        // At construction foreground and background still hold their default 0; doValidate
        // replaces them with the model's cloud colors once the sheet is shown.
        this.sheet.setForeground(this.foreground);
        this.sheet.setBackground(this.background);
        // doValidate reads stops 0 and 1 of the cover gradient, so it must hold at least two stops
        // from the start.
        this.sheet.setCoverGradient(this.sheet.createDummyCoverGradient());
        this.sheet.setVisible(false);
        this.sheet.setPlay(false);
        addChild(this.sheet);
    }

    /**
     * Layer 0 gets both speeds times 1.5; layer 1 is scaled further and reversed. For example, a
     * front speed of 2 becomes 3 on layer 0, then -9 on layer 1 under "mostlyCloudy" (x3) or -18
     * otherwise (x6); the base speed is multiplied by 3.5 or 2 instead.
     */
    private void setWindSpeedMs(float front, float base) {
        front *= 1.5F;
        base *= 1.5F;
        this.sheet.setLayerPixelPerSecond(0, front, base);
        String s = this.getLandscapeContext().getWeather().sky.clouds.getValue();
        if (Strings.isEqual(s, "mostlyCloudy")) {
            front *= 3.0F;
            base *= 3.5F;
        } else {
            front *= 6.0F;
            base *= 2.0F;
        }
        // the second layer drifts in the opposite direction
        this.sheet.setLayerPixelPerSecond(1, -front, -base);
    }

    private void update() {
        // Only a phase of exactly 0 hides the overcast; any other value, even one outside 0..1,
        // shows it.
        boolean visible = ((this.transitionPhase = this.getLandscapeContext().getWeather().sky.getOvercastTransitionPhase()) != 0.0F);
        // The sheet is shown only while the box itself is visible as well.
        this.sheet.setVisible(this.isVisible() && visible);
        if (visible) {
            // Layout and coloring are deferred to doValidate.
            this.invalidate();
        } else {
            // With no overcast the horizon quad is hidden here, because doValidate returns before
            // reaching it.
            DisplayUtils.setChildVisible(this, this.horizonQuad, false, 0);
        }
    }

    @Override protected void doContentPlay(boolean play) {
        this.sheet.setPlay(play);
    }

    @Override protected void doContentVisible(boolean visible) {
        if (!visible) return;
        this.update();
    }

    @Override protected void doSkyChange(DeltaEvent e) {
        // Changes are ignored while content is hidden; doContentVisible calls update again when it
        // reappears.
        if (!this.isContentVisible()) return;
        SkyDelta delta = (SkyDelta)e.delta;
        ContextDelta cc = delta.contextDelta;
        // Only whole-sky, whole-context, weather or light changes can alter the phase or the
        // colors.
        if (delta.all || cc != null && (cc.all || cc.weather || cc.light)) {
            this.update();
        }
    }

    @Override protected void doValidate() {
        // A NaN bottom level means the model has no bottom, so no horizon strip is drawn.
        boolean hr = this.sheet.isVisible() && !Float.isNaN(this.getSkyModel().getBottomLevel());
        DisplayUtils.setChildVisible(this, this.horizonQuad, hr, 0);
        if (hr) {
            // fill the area below the sky bottom with the air color
            float extraHeight = (int)((this.getSkyModel().getBottomLevel() - this.getSkyModel().getHorizonLevel()) * this.getSkyModel().getScale());
            // A negative gap is only reported; the quad stays visible with its previous geometry.
            if (extraHeight < 0) {
                Diagnostics.Companion.reportError(new IllegalStateException("extraHeight < 0"));
            } else {
                this.horizonQuad.setColor(this.getLandscapeContext().air.color);
                this.horizonQuad.setX(0.0F);
                this.horizonQuad.setY(MathKt.roundToInt(this.getHeight()));
                this.horizonQuad.setWidth(this.getWidth());
                this.horizonQuad.setHeight(extraHeight);
            }
        }
        if (!this.sheet.isVisible()) return;
        SkyModel model = this.getSky().getModel();
        this.foreground = model.getCloudForeground();
        this.background = model.getCloudBackground();
        // The sheet is one pixel larger than the box in each direction, truncated to ints.
        this.sheet.setSize((int)(this.getWidth() + 1), (int)(this.getHeight() + 1));

        float windMs = this.getLandscapeContext().getWindSpeed();
        // NaN wind becomes 0, which stops both layers.
        if (Float.isNaN(windMs)) {
            windMs = 0;
        }
        // The base speed is a random value between 0 and half the wind, drawn again on every
        // validation.
        this.setWindSpeedMs(windMs, (float)(0.5F*windMs*Math.random()));
        int lightness = this.getLandscapeContext().light.getColor();
        float fog = model.getFog();
        // For sunlight between 0 and 1 this factor runs from 0.8 to 1.0.
        float sunlightFactor = 0.8F + 0.2F*model.getSunlight();
        // When fog is above the sunlight factor the second clamp wins: fog 0.9 and factor 0.85
        // give lightness 0.85.
        if (fog != 0 || sunlightFactor != 1) {
            // keep the lightness between the fog level and the sunlight factor
            HslConverter.rgbToHsl(lightness, this.tempHsl);
            if (this.tempHsl.getLightness() < fog) {
                this.tempHsl.setLightness(fog);
            }
            if (this.tempHsl.getLightness() > sunlightFactor) {
                this.tempHsl.setLightness(sunlightFactor);
            }

            lightness = HslConverter.hslToRgb(this.tempHsl);
        }

        // The light color multiplies the model's cloud colors.
        int foreground = ColorUtil.multiplyColors(this.foreground, lightness);
        int background = ColorUtil.multiplyColors(this.background, lightness);

        float  phase = Math.min(1, Math.max(0, this.transitionPhase));
        // Foreground opacity peaks at 0.9 and background opacity at 1, both scaled by the clamped
        // phase.
        this.sheet.setForeground(foreground, 0.9F*phase);
        this.sheet.setBackground(background, 1.0F*phase);

        ArrayList cg = this.sheet.getCoverGradient();
        int color = this.getLandscapeContext().air.color;
        float a;
        // The air's alpha at a distance of 500 sets how opaque the top of the cover is.
        a = this.getLandscapeContext().air.distanceAirAlpha((float)500);
        // The gradient is rebuilt only when the alpha moves by more than 0.01 or the air color
        // changes. Stop 0 sits at ratio 204 of 255 with that alpha, and stop 1 at 255 is fully
        // opaque.
        if (Math.abs((float)this.lastTopCoverAlpha - a) > 0.01F || this.lastCoverColor != color) {
            this.lastTopCoverAlpha = a;
            this.lastCoverColor = color;
            ColorStop ctk = (ColorStop)cg.get(0);
            ctk.setColor(color);
            ctk.setRatio(204.0F);
            ctk.setAlpha(this.lastTopCoverAlpha);
            ColorStop ctk2 = (ColorStop)cg.get(1);
            ctk2.setColor(color);
            ctk2.setRatio(255.0F);
            ctk2.setAlpha(1.0F);
            this.sheet.invalidateCoverGradient();
        }

    }
}
