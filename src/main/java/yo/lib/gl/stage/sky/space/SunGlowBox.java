/*
 * Draws a glow sprite around the sun and refreshes it on every sky model change while the box is
 * on stage. update converts the sun point to global coordinates to ask the landscape how much of
 * the sun is unoccluded, then converts it back to place the glow. The glow is hidden when the sun
 * or sky is not wanted, when the sun is fully occluded, or when the sky is fully clouded.
 * Otherwise its alpha combines elevation, occlusion, mist, cloud and sun alpha, and its tint is
 * the sun colour, desaturated by cloud and blended toward the mist colour.
 */
package yo.lib.gl.stage.sky.space;

import kotlin.jvm.internal.Intrinsics;

import app.weather.thunder.LandscapeContext;
import yo.lib.mp.gl.landscape.sky.model.SkyModel;
import yo.lib.mp.gl.landscape.sky.model.SunGlowAlpha;
import yo.lib.mp.gl.landscape.sky.model.SunGlowScale;

import rs.lib.mp.color.ColorUtils;
import rs.lib.mp.color.HslColor;
import rs.lib.mp.color.HslConverter;
import rs.lib.mp.display.ColorTransforms;
import rs.lib.mp.display.DisplayContainer;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.Point;
import rs.lib.mp.display.Sprite;
import rs.lib.mp.event.DeltaEvent;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.math.MathUtil;

import yo.lib.gl.stage.CoreTexturesRepo;
import yo.lib.gl.stage.landscape.LandscapeView;

/**
 * Glow around the sun, faded by occlusion, clouds and mist
 */
public final class SunGlowBox extends DisplayContainer {
    private final LandscapeView landscapeView;
    private Sprite glow;
    private final HslColor tempHsl;
    private final Point tempPoint;
    private final EventListener<DeltaEvent> onSkyChange;
    private boolean isVisible;

    public SunGlowBox(LandscapeView landscapeView) {
        super();
        Intrinsics.checkNotNullParameter(landscapeView, "landscapeView");
        this.landscapeView = landscapeView;
        Sprite sprite = new Sprite(CoreTexturesRepo.get(landscapeView.getRenderer()).getAtlasTask().getAtlas().getTexture("glow"), false, 2, null);
        sprite.setPivotX(sprite.getWidth() / 2);
        sprite.setPivotY(sprite.getHeight() / 2);
        sprite.setVisible(false);
        addChild(sprite);
        glow = sprite;
        tempHsl = new HslColor(0.0f, 0.0f, 0.0f, 7, null);
        tempPoint = new Point();
        onSkyChange = new EventListener<DeltaEvent>() {
            @Override
            public void onEvent(DeltaEvent a1) {
                update();
            }
        };
        isVisible = true;
    }

    private final void update() {
        // The shared colour-transform store must exist; its scratch array is filled at the end and
        // set on the sprite.
        ColorTransforms stage = ColorTransforms.get();
        if (stage == null) {
            throw new IllegalStateException("Required value was null.");
        }
        LandscapeContext context = landscapeView.getContext();
        LandscapeView landscapeView = this.landscapeView;
        SkyModel skyModel = landscapeView.getSkyModel();
        boolean sunVisible = skyModel.isSunVisible();
        // A glow is wanted only when the sun is visible and the landscape wants a sky.
        boolean wantGlow = sunVisible ? landscapeView.getWantSky() : sunVisible;
        if (!wantGlow) {
            glow.setVisible(false);
            return;
        }
        skyModel.getSunPoint(tempPoint);
        DisplayObject ds = landscapeView.getContainer();
        ds.localToGlobal(tempPoint, tempPoint);
        float sunR = skyModel.getSunRadius() * skyModel.getScale();
        // Half the scaled sun radius, converted to global units, is the sampling distance for the
        // occlusion query, which works in global coordinates.
        float distance = distanceLocalToGlobal(sunR / 2);
        float sunSeenLevel = landscapeView.findShinerOcclusion(tempPoint.x, tempPoint.y, distance) * skyModel.getSunShineFactor();
        boolean glowVisible = sunSeenLevel > 0;
        DisplayObject ds2 = landscapeView.getContainer();
        ds2.globalToLocal(tempPoint, tempPoint);
        float x = tempPoint.x;
        float y = tempPoint.y;
        float clearSkyFactor = context.getWeather().sky.getCloudiness();
        // Full cloud cover of 1 hides the glow outright; lower cover only weakens it below.
        boolean glowVisible2 = clearSkyFactor != 1.0f ? glowVisible : false;
        glow.setVisible(glowVisible2);
        if (!glowVisible2) {
            return;
        }
        float h = skyModel.getSunElevation();
        float shineLevel = seenLevelToShineLevel(sunSeenLevel);
        int fogColor = context.air.distanceMistCover(4500);

        float mistAlpha = (fogColor >> 24) & 0xFF;
        float mistFactor = 1.0f;
        if (mistAlpha > 0) {
            // Mist only dims the glow once its alpha byte is above 180, fading it to zero at 255;
            // values below 180 leave it at 1, as MathUtil.map clamps to its range.
            mistFactor = MathUtil.map(mistAlpha, 180.0f, 255.0f, 1.0f, 0.0f);
        }
        // The cloud term 1 - min(1, 2 * cloudiness) zeroes the glow from cloudiness 0.5 upward,
        // and cloudiness 0.25 halves it. Sun alpha is mapped to 0.1..1, so a faint sun still
        // leaves some glow.
        float glowAlpha = (0.8f * ((Float) SunGlowAlpha.interpolator.get(h)).floatValue() * shineLevel * mistFactor) * (1 - Math.min(1.0f, clearSkyFactor * 2)) * ((skyModel.getSunAlpha() * 0.9f) + 0.1f);
        float glowScale = ((Float) SunGlowScale.interpolator.get(h)).floatValue();
        DisplayObject glowObject = glow;
        // The elevation interpolator's value times the model scale times 15 is applied equally on
        // both axes.
        glowObject.setScaleX(glowScale * skyModel.getScale() * 15);
        glowObject.setScaleY(glowScale * skyModel.getScale() * 15);
        glowObject.setX(x);
        glowObject.setY(y);
        int sunColor = skyModel.getSunColor();
        HslConverter.rgbToHsl(sunColor, tempHsl);
        // Saturation shrinks with cloud by a factor of 1 - 2 * cloudiness, so cloudiness 0.25
        // halves it.
        tempHsl.setSaturation(tempHsl.getSaturation() * (1 - (clearSkyFactor * 2)));
        int glowColor = HslConverter.hslToRgb(tempHsl);
        float[] colorTransform = stage.getV();
        ColorUtils.makeTintTransform(colorTransform, glowColor, fogColor, glowAlpha);
        glow.setColorTransform(colorTransform);
    }

    @Override
    protected void doStageAdded() {
        // The listener is registered only while on stage, and doStageRemoved removes the same
        // listener.
        landscapeView.getSkyModel().onChange.add(onSkyChange);
    }

    @Override
    protected void doStageRemoved() {
        landscapeView.getSkyModel().onChange.remove(onSkyChange);
    }

    @Override
    public boolean isVisible() {
        return super.isVisible();
    }

    @Override
    public void setVisible(boolean visible) {
        // The base call is skipped when the value is unchanged; the field starts as true.
        if (isVisible == visible) return;
        isVisible = visible;
        super.setVisible(visible);
    }

    /**
     * Levels above 0.7 give 1 and others are divided by 0.7, then any nonzero result under 0.4 is
     * raised to 0.4. For example, 0.35 gives 0.5, 0.14 gives 0.2 and then 0.4, and 0 stays 0.
     */
    private final float seenLevelToShineLevel(float seenLevel) {
        float hundredPercentLevel = 0.7f;
        float result = seenLevel > 0.7 ? 1 : seenLevel / hundredPercentLevel;
        float rationalLimit = 0.4f;
        if (result != 0.0f && result < 0.4) return rationalLimit;
        return result;
    }
}
