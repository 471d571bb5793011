/*
 * Builds an animated water surface, colours it from weather, light and sky state, and adds it to
 * the part's container while attached. update() first calls the doUpdateWaveSheet hook, then
 * places the sun or moon reflection sheet, then recolours the wave sheet, the colour sheet and the
 * reflection. Frost, wind, clouds and fog decide whether the wave sheets show, how icy the water
 * looks and how strong the reflection is. Subclasses shape the water through three hooks:
 * doInitWater, doUpdateWaveSheet and doUpdateMoonWaveSheet. Updates come from landscape context
 * changes and from sky-model changes.
 */
package yo.lib.gl.stage.landscape.parts;

import app.gfx.ColoredQuad;
import app.gfx.TransformUtils;
import app.util.Strings;

import app.weather.thunder.ContextDelta;
import yo.lib.mp.gl.landscape.sky.model.SkyModel;
import yo.lib.mp.gl.landscape.sky.model.SkyDelta;
import yo.lib.gl.stage.CoreTexturesRepo;

import rs.lib.mp.color.ColorInterpolator;
import rs.lib.mp.color.ColorUtil;
import rs.lib.mp.color.ColorUtils;
import rs.lib.mp.display.ColorTransforms;
import rs.lib.mp.display.Point;
import rs.lib.mp.event.DeltaEvent;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.math.MathUtil;

import yo.lib.gl.effects.water.animated.AnimatedWater;
import yo.lib.gl.effects.water.animated.WaveSheet;
import yo.lib.gl.effects.water.animated.WindToWaterColorInterpolatorForSea;
import yo.lib.gl.stage.landscape.LandscapePart;

public class AnimatedWaterPart extends LandscapePart {
	private static final int ICE_COLOR = 0xffffff;
	protected AnimatedWater myWater;

	/**
	 * Reacts only to sky deltas flagged all or astro, because only those move the sun or moon that
	 * the reflection sheet follows.
	 */
	private EventListener<Event> onSkyChange = (Event event) -> {
        SkyDelta delta = (SkyDelta)((DeltaEvent)event).data;
        boolean transition = delta.all || delta.astro;
        if (!transition) return;

        update();
	};

	protected boolean myShowMoonWaves = true;
	/**
	 * NaN means no override; the reflection then uses the average of the front and back distances.
	 */
	private float myReflectionDistance = Float.NaN;
	private float myFrontDistance = 0;
	private float myBackDistance = 0;
    private Point myTempPoint = new Point();
    /**
     * Maps absolute wind speed to the base water colour; setWindToWaterColorInterpolator can
     * replace it.
     */
    private ColorInterpolator myWindToWaterColorInterpolator = new WindToWaterColorInterpolatorForSea();

	public AnimatedWaterPart() {
		this(null, null);
	}

	public AnimatedWaterPart(String name, String vectorName) {
		super(name, vectorName);
	}

	@Override
	protected void doDispose() {
	}

    /**
     * The wave-sheet hook runs first, so subclass changes to the sheets are in place before
     * visibility and colours are computed.
     */
    private void update()  {
		doUpdateWaveSheet();
		updateMoonWaveSheet();
		updateLight();
    }

	private void updateLight() {
		float temperature = context.getWeather().temperature.getValue();
		float windSpeed = context.getWindSpeed();

		float averageDistance = getDistanceAverage();
		updateWavesLight(averageDistance, temperature);
        updateSheetLight(temperature, windSpeed);
        updateReflectionLight(averageDistance, temperature, windSpeed);
	}

    /**
     * Positions the reflection sheet under whichever light source is shown and hides it when that
     * source is occluded, when myShowMoonWaves is off, at -2 degrees or colder, or under mostly
     * cloudy or overcast skies. A NaN temperature does not hide it.
     */
    private void updateMoonWaveSheet() {
        WaveSheet sheet = myWater.getMoonWaveSheet();
        if (sheet == null) return;
        boolean visible = myShowMoonWaves;
        SkyModel sky = getView().getSkyModel();
        if (sky == null) return;
        // The sun is reflected while it is above the horizon, otherwise the moon
        if (context.getAstro().sun.position.elevation > 0) {
            sky.getSunPoint(myTempPoint);
        } else {
            sky.getMoonPoint(myTempPoint);
        }
        // The sky point is in stage-local space; it is made global for the occlusion test, then
        // brought into water-local space so its x becomes the sheet's x.
        getStage().localToGlobal(myTempPoint, myTempPoint);
        float moonDiameter = sky.getShinerDiameter();
        float moonRadius = getStage().distanceLocalToGlobal(moonDiameter / 2);
        float occlusion = getView().findShinerOcclusion(myTempPoint.x, myTempPoint.y, moonRadius);
        // A result of exactly 0 from findShinerOcclusion hides the sheet and skips the positioning
        // below.
        if (occlusion == 0) {
            sheet.setVisible(false);
            return;
        }
        myWater.globalToLocal(myTempPoint, myTempPoint);
        float waterShiftX = myTempPoint.x;
        if (context.getWeather().temperature.getValue() <= -2) visible = false;
        String weatherId = context.getWeather().sky.clouds.getValue();
        if (Strings.equal(weatherId, "mostlyCloudy") || Strings.equal(weatherId, "overcast")) visible = false;
        sheet.setVisible(visible);
        if (!visible) return;
        sheet.setX(waterShiftX);
        doUpdateMoonWaveSheet(sheet);
        // The sheet's colour vector is set to white after the subclass hook runs.
        ColorUtils.setColor(sheet.ctVector, ICE_COLOR);
        sheet.ctVectorUpdated();

    }

	private void updateReflectionLight(float averageLevel, float temperature, float windSpeed) {
        float distance = averageLevel;
        if (!Float.isNaN(myReflectionDistance)) {
            distance = myReflectionDistance;
        }
        float alpha;
		// Below -2 degrees the alpha is 0.2, since both target bounds of the map are 0.2.
		// Otherwise wind speed 4 maps to alpha 1 and 10 maps to alpha 0, so calmer water reflects
		// more strongly.
		if (!Float.isNaN(temperature) && temperature < -2) {
			alpha = MathUtil.map(temperature, -10, -2, 0.2f, 0.2f);
		} else {
			alpha = MathUtil.map(Math.abs(windSpeed), 4, 10, 1, 0);
		}
		float[] cv = ColorTransforms.Companion.getTemp().getV();
        context.computeColorTransform(cv, distance);
        ColorUtils.setAlpha(cv, alpha);
		TransformUtils.applyColorTransform(myWater.getReflection(), cv);
	}

	private void updateSheetLight(float temperature, float windSpeed) {
		float ice = 0;
		// Ice rises from 0 just below -2 degrees to 1 at -10 or colder. For example, at -6
		// degrees: (-6 + 10) / 8 = 0.5, so ice = 0.5. At -3 degrees ice is 0.125.
		if (!Float.isNaN(temperature) && temperature < -2) {
			ice = 1 - (Math.max(-10, Math.min(-2, temperature)) - (-10)) / 8;
		}

		int sunlightColor = (Integer) myWindToWaterColorInterpolator.get(Math.abs(windSpeed));
        if (ice != 0) sunlightColor = ColorUtil.blendWithAlpha(sunlightColor, ice, ICE_COLOR);
		sunlightColor = ColorUtil.multiplyColors(sunlightColor, context.light.getColor());

		int mistColor = context.air.getMistColor();
		
		// Fog blends both the water colour and the mist colour toward white by the fog density
		// before the distance blend.
		if (context.fog.isActive()) {
			float mistAlpha = context.fog.getDensity();
			sunlightColor = ColorUtil.blendWithAlpha(sunlightColor, mistAlpha, ICE_COLOR);
			mistColor = ColorUtil.blendWithAlpha(mistColor, mistAlpha, ICE_COLOR);
		} 

		// The near edge is blended with mist by the front distance's air alpha and the far edge by
		// the back distance's, giving a vertical fade; vertices 2 and 3 get the near colour and
		// vertices 0 and 1 the far one.
		int topColor = ColorUtil.blendWithAlpha(sunlightColor, context.air.distanceAirAlpha(myFrontDistance), mistColor);
		int bottomColor = ColorUtil.blendWithAlpha(sunlightColor, context.air.distanceAirAlpha(myBackDistance), mistColor);

        ColoredQuad sheet = myWater.getColorSheet();
		sheet.setVertexColor(0, bottomColor);
		sheet.setVertexColor(1, bottomColor);
		sheet.setVertexColor(2, topColor);
		sheet.setVertexColor(3, topColor);
	}

	private void updateWavesLight(float averageLevel, float temperature) {
		if (myWater.getWaveSheet() == null) return;

		// The wave sheet uses the snow palette unless the clouds are "overcast", which switches it
		// to ground.
		String weatherId = context.getWeather().sky.clouds.getValue();
		String covered = "snow";
		if (Strings.equal(weatherId, "overcast")) {
			covered = "ground";
		}
		context.computeColorTransform(myWater.getWaveSheet().ctVector, averageLevel, covered);
		boolean visible = true;
		// Waves hide below 2 degrees, a stricter limit than the -2 degrees used for ice and
		// reflections; the colour vector is computed either way but is pushed only when the sheet
		// is visible.
		if (!Float.isNaN(temperature) && temperature < 2) visible = false;
		myWater.getWaveSheet().setVisible(visible);
		if (!visible) return;
		myWater.getWaveSheet().ctVectorUpdated();
	}
	
	

	protected boolean isNoWaveTemperature() {
        float temperature = context.getWeather().temperature.getValue();
		if (Float.isNaN(temperature)) return false;
		return (temperature < -2);
	}

	/**
	 * Midpoint of the distance range: front 10 and back 30 give 10 + 20 / 2 = 20.
	 */
	protected float getDistanceAverage() {
		return myFrontDistance + (myBackDistance - myFrontDistance) / 2;
	}

	@Override
	protected void doAttach() {
		// The water is created fresh on every attach. doInitWater runs before the water is added
		// and coloured, so subclass sheets already exist when update() looks for them.
		myWater = new AnimatedWater();
		myWater.name = "water_mc";
		doInitWater();
		this.getContainer().addChild(myWater);
		this.update();
		myWater.setPlay(this.isPlay());
		SkyModel sky = this.getView().getSkyModel();
        // The sky listener is added only when a sky model exists; doDetach removes it the same
        // way.
        if (sky != null) sky.onChange.add(onSkyChange);
	}

	@Override
	protected void doDetach() {
		// The water is removed, disposed and nulled; getWater returns null until the next attach.
		this.getContainer().removeChild(myWater);
		myWater.dispose();
		myWater = null;
		SkyModel sky = this.getView().getSkyModel();
        if (sky != null) sky.onChange.remove(onSkyChange);
	}

	@Override
	protected void doStart() {
	}

	protected void doInitWater() {
	}

	protected void doUpdateWaveSheet() {
	}

	protected void doUpdateMoonWaveSheet(WaveSheet sheet) {
	}

	@Override
	protected void doLandscapeContextChange(ContextDelta delta) {
        if (delta.all || delta.weather || delta.light) update();
	}

	@Override
	protected void doPlay(boolean value) {
		myWater.setPlay(value);
	}
	
	@Override
	protected boolean doSpecialEvent(String name) {
		// The "waterSwitchVisible" event toggles water visibility and returns true to report the
		// event as handled; other names return false.
		if (Strings.equal(name, "waterSwitchVisible")) {
			myWater.setVisible(!myWater.isVisible());
			return true;
		}
		return false;
	}

	public void setReflectionDistance(float value) {
		myReflectionDistance = value;
	}

    public void setShowMoonWaves(boolean value) {
        // Repeats of the same value are ignored, and the sheet is updated only while water exists.
        if (myShowMoonWaves == value) return;
        myShowMoonWaves = value;
        if (myWater != null) updateMoonWaveSheet();
    }

	public AnimatedWater getWater() {
		return myWater;
	}

    /**
     * Makes a new sheet with the core wave texture and copies the source's scale, period, shift,
     * eye, focal length, depth range and density, so the reflection waves match the main waves'
     * perspective.
     */
    public WaveSheet createMoonWaveSheetFromSource(WaveSheet source) {
        WaveSheet sheet = new WaveSheet(CoreTexturesRepo.get(getRenderer()).wave.getTexture());
        sheet.name = "moonWaves_mc";
        sheet.setWaveIdentityScale(source.getWaveIdentityScale());
        sheet.periodMs = source.periodMs;
        sheet.waveShiftXDiameter = source.waveShiftXDiameter;
        sheet.setEyeY(source.getEyeY());
        sheet.setFocalLength(source.getFocalLength());
        sheet.setFrontZ(source.getFrontZ());
        sheet.setBackZ(source.getBackZ());
        sheet.setDensity(source.getDensity());
        return sheet;
    }

    public void setWindToWaterColorInterpolator(ColorInterpolator value) {
        myWindToWaterColorInterpolator = value;
    }

    /**
     * Sets the front and back distances used for the average, the sheet gradient and the
     * reflection.
     */
    public void setDistanceRange(float frontDistance, float backDistance) {
		myFrontDistance = frontDistance;
		myBackDistance = backDistance;
	}
}
