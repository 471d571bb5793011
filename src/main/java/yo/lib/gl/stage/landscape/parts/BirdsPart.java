/*
 * Shows a flock of birds above the sky horizon whose size depends on daylight, weather and chance.
 * On attach and on each full or light context change, update() computes a maximum bird count. A
 * count of zero disposes the BirdHost, and a nonzero count creates it lazily or updates it. The
 * host is sized from the view width and the vector height, coloured by distance, and follows the
 * part's play state.
 */
package yo.lib.gl.stage.landscape.parts;

import rs.lib.mp.Log2;

import yo.lib.gl.stage.CoreTexturesRepo;

import rs.lib.mp.display.DisplayContainer;
import rs.lib.mp.display.SubTexture;

import app.weather.thunder.ContextDelta;

import app.lib.model.weather.core.Weather;

import yo.lib.gl.effects.birds.BirdHost;
import yo.lib.gl.stage.landscape.LandscapePart;

public class BirdsPart extends LandscapePart {
	public String birdType = "crow";
	private BirdHost myHost;
	private int myBirdsMaxCount = 0;
	private float myVectorHeight = 0;
	private float myDistance;

	/**
	 * The same distance drives parallax, bird scale and colour tint.
	 */
	public BirdsPart(float distance, String name, String vectorPath) {
		super(name, vectorPath);
        myDistance = distance;
		this.setParallaxDistance(distance);
	}

	private void addHost() {
		float scalar = this.getVectorScale();
		DisplayContainer parent = getContainer();
		if (parent == null) {
			Log2.error("BirdsPart.updateClipLife(), parent instanceof missing");
		}

        // height is the vector height times the vector scale; setVectorHeight must be called
        // before the host is built, or the flock area is 0 high.
        float horizonY = this.getView().getSkyHorizonLevel();
		float width = this.getView().getWidth();
		float height = scalar * myVectorHeight;

		SubTexture[] sprites = CoreTexturesRepo.get(getRenderer()).getLandscapeTextures().getAlroVio().findSubTextures("SimpleBird");
		myHost = new BirdHost(sprites, context.getSoundContext());
		myHost.setBirdType(this.birdType);
		// Minimum and maximum speed are both 20 × scale, so every bird flies at the same speed.
		myHost.birdsMaxSpeed = myHost.birdsMinSpeed = 20 * scalar;
		myHost.setBirdsMaxNumber(myBirdsMaxCount);
		// Scale shrinks with distance: a vector scale of 1 at distance 400 gives 200 / 400 = 0.5.
		myHost.birdsScale = (200 * scalar) / myDistance;
		myHost.setX(0);
		// The host sits with its bottom edge on the sky horizon.
		myHost.setY(horizonY - height);

		myHost.init(width, height, 10);
		myHost.populate();
		parent.addChild(myHost);
		myHost.setPlay(this.isPlay());
        updateCt();
	}

	private void updateCt() {
		context.computeColorTransform(myHost.ctv, myDistance);
		myHost.ctvUpdated();
	}

	private int computeBirdsMaxCount() {
		// The base count is 4 to 7, and 12 with 2% chance. Without weather data that count is used
		// unchanged.
		int count = (int) Math.floor(4 + Math.random() * 4);
		if (Math.random() < 0.02) count = 12;
		Weather weather = context.getWeather();
		if (!weather.hasData) return count;
		float temperature = weather.temperature.getValue();
		// Birds stay away in hard frost and great heat.
		if (!Float.isNaN(temperature) && (temperature < -10 || temperature > 30)) return 0;
		float windSpeed = weather.wind.speed.getValue();
		// Wind above 15 removes the birds. Above 10 the count becomes 5, replacing even a rolled
		// 12.
		if (windSpeed > 10) {
			if (windSpeed > 15) return 0;
			count = 5;
		}
		// Light precipitation caps the count at 5; other intensities leave it as is.
		if (weather.sky.precipitation.isProvided() && "light".equals(weather.sky.precipitation.intensity)) count = Math.min(count, 5);
		return count;
	}

	private void update() {
		// At night the count is forced to 0, so the host is disposed.
		boolean eligible = !context.light.isNight();
		myBirdsMaxCount = 0;
		if (eligible) {
			myBirdsMaxCount = computeBirdsMaxCount();
		}
		eligible = myBirdsMaxCount != 0;
		updateHostLife(eligible);
		if (!eligible) return;
		if (myHost == null) return;
		updateCt();
		myHost.setBirdsMaxNumber(myBirdsMaxCount);
	}

	private void updateHostLife(boolean value) {
		// Parsed as (myHost != null) == value, so it returns when the host's presence already
		// matches the request.
		if (myHost != null == value) return;
		if (!value) {
			if (myHost != null) {
				myHost.dispose();
				myHost = null;
			}
			return;
		}
		addHost();
	}

	@Override
	protected void doAttach() {
		this.update();
	}

	@Override
	protected void doDetach() {
		this.updateHostLife(false);
	}

	@Override
	protected void doLandscapeContextChange(ContextDelta delta) {
		if (!delta.all && !delta.light) return;
		this.update();
	}

	@Override
	protected void doPlay(boolean value) {
		if (myHost == null) return;
		myHost.setPlay(this.isPlay());
	}

    public boolean processKey() {
        return false;
    }
    
	public void setVectorHeight(float value) {
		myVectorHeight = value;
	}
}
