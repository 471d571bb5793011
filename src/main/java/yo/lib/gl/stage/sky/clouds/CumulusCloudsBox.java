/*
 * Draws cumulus clouds with a ClassicCloudField built from atlas textures. A tick listener is
 * registered on the sky model's ticker in the constructor and removed in doDispose; it moves the
 * field while it plays. Sky changes call reflectSkyModel, which maps the current and next cloud
 * modes to templates, sets density, gap and transition on the field, and applies them. doValidate
 * then sets the field's position, size, wind speed, light color transform and play state. Play
 * state reaches both the field and the AmelieController.
 */
package yo.lib.gl.stage.sky.clouds;

import java.util.HashMap;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.internal.Intrinsics;

import app.weather.thunder.ContextDelta;
import yo.lib.mp.gl.landscape.sky.model.SkyDelta;
import app.lib.model.weather.core.part.SkyCondition;

import rs.lib.mp.color.AlphaColor;
import rs.lib.mp.color.ColorUtil;
import rs.lib.mp.color.ColorUtils;
import rs.lib.mp.FloatRange;
import rs.lib.mp.event.DeltaEvent;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

import rs.lib.mp.Log2;

import yo.lib.gl.stage.sky.ClassicSky;
import yo.lib.gl.stage.sky.Sky;
import yo.lib.gl.stage.sky.SkyBox;
import yo.lib.gl.stage.sky.clouds.classicCloudField.ClassicCloudField;

public final class CumulusCloudsBox extends SkyBox {
    private final AmelieController amelieController;
    private float debugAcceleration;
    private final ClassicCloudField field;
    private final Lazy templateMapDelegate;
    private final EventListener<Event> tick;
    private final AlphaColor tempAlphaColor;
    private int textureCount = 5;
    private String textureNamePrefix = "cloud";

    public CumulusCloudsBox(Sky sky) {
        super(sky);
        // Field initializers run before this line, so the field is built with prefix "cloud" and 5
        // textures. The sky must be a ClassicSky, or the cast throws ClassCastException.
        this.field = new ClassicCloudField(((ClassicSky) sky).getAtlas(), this.textureNamePrefix, this.textureCount);
        this.amelieController = new AmelieController(this);
        this.debugAcceleration = 1f;
        this.tempAlphaColor = new AlphaColor(0, 0f, 3, null);
        // The template map is built on the first lookup.
        this.templateMapDelegate = LazyKt.lazy(CumulusCloudsBox::createTemplateMap);
        // Each frame drifts the clouds by the time passed, while the field plays.
        this.tick = e -> {
            if (this.field.isPlay()) {
                this.field.tick(sky.getModel().context.ticker.deltaMs);
            }
        };
        this.field.coupleScaleAndZ(1f, 4000f);
        this.field.setZRange(DEFAULT_Z_RANGE);
        this.addChild(this.field);
        // The listener stays registered until doDispose removes it.
        sky.getModel().context.ticker.onTick.add(this.tick);
    }

    /**
     * Throws RuntimeException for a mode that is not in the map. Only "fair", "partlyCloudy" and
     * "mostlyCloudy" are there, so any other mode besides null, "clear" and "overcast" fails here.
     */
    private final CumulusCloudTemplate getTemplate(String cloudsMode) {
        CumulusCloudTemplate template = (CumulusCloudTemplate) this.getTemplateMap().get(cloudsMode);
        if (template == null) {
            throw new RuntimeException("clouds template not found, cloudsMode=\"" + cloudsMode + '\"');
        }

        return template;
    }

    private final HashMap<String, CumulusCloudTemplate> getTemplateMap() {
        return (HashMap<String, CumulusCloudTemplate>) this.templateMapDelegate.getValue();
    }

    private final void reflectSkyModel() {
        SkyCondition skyCondition = this.getLandscapeContext().getWeather().sky;
        String cloudsMode = skyCondition.clouds.getValue();
        String nextCloudsMode = skyCondition.nextClouds.getValue();
        boolean hasNextClouds = true;
        // "clear" and "overcast" have no cumulus clouds
        int hasClouds = cloudsMode == null || (Intrinsics.areEqual(cloudsMode, "clear")) || (Intrinsics.areEqual(cloudsMode, "overcast")) ? 0 : 1;
        float nextDensity = 0f;
        float density = 0f;
        float horizonGap = 0f;
        if (hasClouds != 0) {
            if (cloudsMode != null) {
                CumulusCloudTemplate template = this.getTemplate(cloudsMode);
                density = template.getDensity();
                horizonGap = template.getHorizonGap();
            } else {
                throw new IllegalStateException("Required value was null.");
            }
        }

        // With no cumulus clouds, both gap and density are 0.
        this.field.setHorizonGap(horizonGap);
        this.field.setDensity(density);
        if (nextCloudsMode == null || (Intrinsics.areEqual(nextCloudsMode, "clear")) || (Intrinsics.areEqual(nextCloudsMode, "overcast"))) {
            hasNextClouds = false;
        }

        float nextHorizonGap = 0f;
        if (hasNextClouds) {
            if (nextCloudsMode != null) {
                CumulusCloudTemplate nextTemplate = this.getTemplate(nextCloudsMode);
                nextDensity = nextTemplate.getDensity();
                nextHorizonGap = nextTemplate.getHorizonGap();
            } else {
                throw new IllegalStateException("Required value was null.");
            }
        }

        this.field.setNextHorizonGap(nextHorizonGap);
        this.field.setNextDensity(nextDensity);
        // When the current and next modes are equal the phase is forced to 0; otherwise it comes
        // from the sky condition. Example: "fair" going to "partlyCloudy" sets density 0.3, next
        // density 0.7, and the condition's phase.
        float transitionPhase = Intrinsics.areEqual(cloudsMode, nextCloudsMode) ? 0f : skyCondition.getTransitionPhase();
        this.field.setTransitionPhase(transitionPhase);
        // apply runs after every setter, so the field takes all the new values together.
        this.field.apply();
        // A visibility of 0 gives alpha 0.2 and a visibility of 1 gives 1.0, so visible clouds
        // never go fully transparent.
        this.field.setAlpha((0.8f * this.getSkyModel().getCloudsVisibility()) + 0.2f);
    }

    private final void updateLight() {
        int lightColor = this.getLandscapeContext().light.getColor();
        // Samples the sky gradient at mid-height. tempAlphaColor is passed in as the target, so no
        // new color object is made per call.
        float y = this.getHeight() / 2;
        AlphaColor color = this.getSkyModel().getGradient().getColorAt(y, this.tempAlphaColor);
        int alphaColor;
        // A fully transparent sample becomes color 0 instead of going through withAlpha.
        if (color.alpha == 0f) {
            alphaColor = 0;
        } else {
            alphaColor = ColorUtil.withAlpha(color.color, color.alpha);
        }

        ColorUtils.setColorTransform(this.field.getColorTransformVector(), lightColor, alphaColor, 0f, 8, null);
        // The vector was written in place, so the field has to be told it changed.
        this.field.invalidateColorTransform();
    }

    private final void updatePlay() {
        boolean play = this.isContentPlay();
        this.field.setPlay(play);
        this.amelieController.setPlay(play);
    }

    @Override
    protected void doContentPlay(boolean play) {
        this.updatePlay();
    }

    @Override
    protected void doDispose() {
        this.amelieController.dispose();
        this.getSky().getModel().context.ticker.onTick.remove(this.tick);
        super.doDispose();
    }

    @Override
    protected void doSkyChange(DeltaEvent e) {
        SkyDelta change = (SkyDelta) e.delta;
        ContextDelta delta = change.contextDelta;
        boolean needsInvalidate = true;
        // Any context delta or full change updates the field's cloud values, even when no
        // invalidation follows.
        if (delta != null || change.all) {
            this.reflectSkyModel();
        }

        if (change.all) {
            this.invalidate();
        }
        else if (delta != null) {
            // A weather delta always invalidates. Without one, a light delta invalidates, and
            // failing that a time delta invalidates only while the field is visible.
            if (!delta.weather) {
                needsInvalidate = delta.light;
            }

            if (needsInvalidate) {
                this.invalidate();
            }
            else if (delta.time && this.field.isVisible()) {
                this.invalidate();
            }
        }
    }

    @Override
    protected void doValidate() {
        // The field follows this box's x, but its y stays at 0.
        this.field.setX(this.getX());
        this.field.setY(0f);
        this.field.setSize(this.getWidth(), this.getHeight());
        // Doubled wind speed scaled by the debug factor and divided by Log2.timeDivider, as the
        // time in BitmapCloudLayer is.
        float speed = this.getLandscapeContext().getWindSpeed() * 2 * this.debugAcceleration / Log2.timeDivider;
        // Example: wind 5 with acceleration 1 gives 10 before the division.
        this.field.setSpeed(speed);
        this.updateLight();
        this.updatePlay();
    }

    /** Depths of new clouds: at z 4000 a cloud has its own size, nearer ones are bigger. */
    private static final FloatRange DEFAULT_Z_RANGE = new FloatRange(2000f, 8000f);

    /** Horizon gap (px above the horizon kept free) and density per cloud mode. */
    private static HashMap<String, CumulusCloudTemplate> createTemplateMap() {
        HashMap<String, CumulusCloudTemplate> map = new HashMap<>();
        // Denser modes keep a smaller gap, so clouds come closer to the horizon.
        map.put("fair", new CumulusCloudTemplate(150f, 0.3f));
        map.put("partlyCloudy", new CumulusCloudTemplate(80f, 0.7f));
        map.put("mostlyCloudy", new CumulusCloudTemplate(30f, 1.2f));
        return map;
    }

    public final AmelieController getAmelieController() {
        return this.amelieController;
    }

    public final float getDebugAcceleration() {
        return this.debugAcceleration;
    }

    public final ClassicCloudField getField() {
        return this.field;
    }

    public final int getTextureCount() {
        return this.textureCount;
    }

    @Override
    public boolean isContentVisible() {
        return super.isContentVisible();
    }

    @Override
    protected void setContentVisible(boolean visible) {
        // The early return means reflectSkyModel runs only when the box changes to visible.
        if (this.isContentVisible() == visible) {
            return;
        }

        super.setContentVisible(visible);
        if (visible) {
            this.reflectSkyModel();
        }
    }

    /**
     * Only doValidate reads this, so a new value takes effect at the next validation.
     */
    public final void setDebugAcceleration(float acceleration) {
        this.debugAcceleration = acceleration;
    }

    /**
     * The field was built with the count at construction, so this only changes the stored value.
     */
    public final void setTextureCount(int n) {
        this.textureCount = n;
    }
}
