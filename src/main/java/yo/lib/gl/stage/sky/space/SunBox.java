/*
 * Places, scales and tints the Sun in the sky layer from the sky model. Sky changes that affect
 * everything, the context or the sky invalidate the box, and doValidate runs update, which sets
 * position and scale and then the crown scale and light tint. The Sun is built lazily from the
 * ClassicSky atlas and added as a child the first time content becomes visible. tempPoint and
 * tempAlphaColor are scratch objects reused by update and updateLight.
 */
package yo.lib.gl.stage.sky.space;

import kotlin.jvm.internal.Intrinsics;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;

import yo.lib.mp.gl.landscape.sky.model.SkyModel;
import yo.lib.mp.gl.landscape.sky.model.SkyDelta;
import yo.lib.mp.gl.landscape.sky.model.SunCrownScale;

import rs.lib.mp.Log2;
import rs.lib.mp.color.AlphaColor;
import rs.lib.mp.color.ColorUtil;
import rs.lib.mp.color.ColorUtils;
import rs.lib.mp.display.Stage;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.Point;
import rs.lib.mp.event.DeltaEvent;

import yo.lib.gl.stage.sky.ClassicSky;
import yo.lib.gl.stage.sky.Sky;
import yo.lib.gl.stage.sky.SkyBox;

public final class SunBox extends SkyBox {
    private final Lazy<Sun> sunDelegate;
    private final AlphaColor tempAlphaColor = new AlphaColor(0, 0.0f, 3, null);
    private final Point tempPoint;

    public SunBox(final Sky sky) {
        super(sky);
        Intrinsics.checkNotNullParameter(sky, "sky");
        final SunBox sunBox = this;
        // Creation waits until getSun is first called; the sky must be a ClassicSky, or the cast
        // fails at that point.
        sunDelegate = LazyKt.lazy(new Function0<Sun>() {

            public final Sun invoke() {
                sunBox.name = "SunBox";
                return new Sun(((ClassicSky) sky).getAtlas());
            }
        });
        tempPoint = new Point();
    }

    private final void update() {
        SkyModel sm = getSkyModel();
        boolean sunVisibile = sm.isSunVisible();
        getSun().setVisible(sunVisibile);
        if (!sunVisibile) return;
        Point scratchPoint = this.tempPoint;
        // getSunPointInsideStage may return null; in that case the sun is placed at 100,10 and a
        // warning is logged.
        scratchPoint =sm.getSunPointInsideStage(scratchPoint);
        if (scratchPoint == null) {
            Log2.warning("SunBox, skyModel.sunPoint not found, skyModel.width=" + sm.getWidth() + ", sunp=" + sm.context.getAstro().getSun().position);
            scratchPoint = this.tempPoint;
            scratchPoint.x = 100;
            scratchPoint.y = 10;
        }
        getSun().setX(scratchPoint.x);
        getSun().setY(scratchPoint.y);
        // Scale is the model's sun radius over 66, so a radius of 66 gives 1 and 132 gives 2.
        // Changes of 0.01 or less are skipped.
        float scale = sm.getSunRadius()/66;
        if (Math.abs(getSun().getScaleX() - scale) > 0.01) {
            getSun().setScaleX(scale);
            getSun().setScaleY(scale);
        }
        updateCrownScale();
        updateLight();
    }

    private final void updateCrownScale() {
        double altitude = getLandscapeContext().getAstro().getSun().position.altitude;
        DisplayObject crown = getSun().getCrown();
        // The altitude interpolator's value times 1.2 is set on the crown alone, so the body keeps
        // only the container scale.
        float crownScale = (Float) SunCrownScale.interpolator.get((float) altitude) * 0.6f * 2;
        crown.setScaleX(crownScale);
        crown.setScaleY(crownScale);
    }

    private final void updateLight() {
        int colorSettingModel = getSkyModel().getSunColor();
        Point point = this.tempPoint;
        point =getSkyModel().getSunPointInsideStage(point);
        if (point == null) {
            Log2.warning("getModel().getSunPointInsideStage() is null");
            return;
        }
        // The sky gradient colour at the sun's height is dimmed by a brightness derived from its
        // alpha; a fully transparent sample leaves the space colour at 0.
        AlphaColor sunHslColor = getSkyModel().getSkyGradient().getColorAt(point.y, tempAlphaColor);
        float sunAlpha = sunHslColor.alpha;
        int sunSpaceColor = 0;

        if (sunAlpha != 0.0f) {
            float brightness = SkyModel.Companion.alphaToBrightness(sunAlpha);
            sunSpaceColor = ColorUtil.applyBrightness2(sunHslColor.color, brightness);
        }
        // A stage is required because its shared colour-transform array is filled and given to
        // both sprites.
        Stage stage = getStage();
        if (stage == null) {
            throw new IllegalStateException("Required value was null.");
        }
        float[] colorTransform = stage.getTempColorTransform();
        ColorUtils.makeLightTransform(colorTransform, colorSettingModel, sunSpaceColor, 0.0f, 8, null);
        getSun().getBody().setColorTransform(colorTransform);
        getSun().getCrown().setColorTransform(colorTransform);
        // Body alpha stays between 0.1 and 0.9 for a model alpha of 0 to 1, while the crown
        // follows the model alpha directly and can vanish entirely.
        getSun().getBody().setAlpha(getSkyModel().getSunAlpha() * 0.8f + 0.1f);
        getSun().getCrown().setAlpha(getSkyModel().getSunAlpha());
    }

    @Override
    protected void doContentVisible(boolean value) {
        if (!value) return;
        // The Sun is attached only once, the first time content is visible.
        if (getSun().parent == null) {
            addChild(getSun());
        }
        invalidate();
    }

    @Override
    protected void doSkyChange(DeltaEvent e) {
        Intrinsics.checkNotNullParameter(e, "e");
        SkyDelta skyChangeEvent = (SkyDelta) e.delta;
        if (skyChangeEvent.all || skyChangeEvent.contextDelta != null || skyChangeEvent.skyChanged) {
            invalidate();
        }
    }

    @Override
    protected void doValidate() {
        update();
    }

    public final Sun getSun() {
        return (Sun) sunDelegate.getValue();
    }
}
