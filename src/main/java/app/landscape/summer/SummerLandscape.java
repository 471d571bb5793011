/*
 * Builds the summer scene in doInit: a LandscapeView with fixed parallax settings gets a season
 * book on its land part, and most scenery parts are stacked into that book, while the flower
 * foreground is added straight to the land part. A DynamicWindModel is created during doInit and
 * kept in windModel, and doPlayChange and doDispose both use it, so they depend on doInit having
 * run first. The balloons and flower foreground parts are also kept in public fields for outside
 * access.
 */
package app.landscape.summer;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import app.landscape.common.ObjectKinds;

import rs.lib.mp.FloatRange;

import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeView;
import yo.lib.gl.stage.landscape.parts.AirCoveredPart;
import yo.lib.gl.stage.landscape.parts.BirdsPart;
import yo.lib.gl.stage.landscape.parts.FlowerForegroundPart;
import yo.lib.gl.stage.landscape.parts.AlroVioSeasonBook;
import yo.lib.gl.stage.landscape.parts.StaticObjectPart;
import yo.lib.gl.stage.landscape.parts.airplane.AirplanesPart;
import yo.lib.gl.stage.landscape.parts.balloon.BalloonsPart;
import yo.lib.gl.stage.util.DynamicWindModel;

/**
 * Summer landscape.
 */
public final class SummerLandscape extends Landscape {
	public static final Companion Companion = new Companion(null);
	/**
	 * Assigned only in doInit; reading it earlier makes doDispose or doPlayChange throw an
	 * uninitialized-property exception.
	 */
	private DynamicWindModel windModel;
	public BalloonsPart balloons;
	public FlowerForegroundPart flowerForeground;

	/**
	 * Rejects null through the parameter check, so the public field is only set to a real part by
	 * this setter.
	 */
	public final void setBalloons(BalloonsPart balloonsPart) {
		Intrinsics.checkNotNullParameter(balloonsPart, "<set-?>");
		this.balloons = balloonsPart;
	}

	public final void setFlowerForeground(FlowerForegroundPart flowerForegroundPart) {
		Intrinsics.checkNotNullParameter(flowerForegroundPart, "<set-?>");
		this.flowerForeground = flowerForegroundPart;
	}

	@Override
	protected void doDispose() {
		DynamicWindModel dynamicWindModel = this.windModel;
		// Fails fast when disposal comes before doInit has created the wind model.
		if (dynamicWindModel == null) {
			Intrinsics.throwUninitializedPropertyAccessException("windModel");
			throw null;
		}
		// The wind model is released before the base class runs its own disposal.
		dynamicWindModel.dispose();
		super.doDispose();
	}

	@Override
	protected void doInit() {
		LandscapeView landscapeView = new LandscapeView(this, null, 2, null);
		// Land parallax uses a radius vector of 30 by 18, with a focal length of 1 and a land
		// distance of 500.
		landscapeView.setLandParallaxRadiusVector(30.0f, 18.0f);
		landscapeView.setParallaxFocalLength(1.0f);
		landscapeView.setParallaxDistanceToLand(500.0f);
		setView(landscapeView);
		AlroVioSeasonBook alroVioSeasonBook = new AlroVioSeasonBook("seasonBook");
		// Pins the book to the summer season for debugging, matching the foreground's debug season
		// below.
		alroVioSeasonBook.setDebugSeasonId("summer");
		landscapeView.landPart.add(alroVioSeasonBook);
		DynamicWindModel dynamicWindModel = new DynamicWindModel();
		// The wind model takes the landscape's context and starts with its current play state;
		// later changes arrive through doPlayChange.
		dynamicWindModel.setContext(getContext());
		dynamicWindModel.setPlay(isPlay());
		this.windModel = dynamicWindModel;
		alroVioSeasonBook.add(new SummerDecor());
		BirdsPart birdsPart = new BirdsPart(500.0f, "birds", "ground");
		birdsPart.birdType = "crow";
		birdsPart.setVectorHeight(125.0f);
		alroVioSeasonBook.add(birdsPart);
		BalloonsPart balloonsPart = new BalloonsPart("balloons", "ground");
		// Ground level is 672 vector units turned into view units, e.g. a vector scale of 0.5
		// gives 336.
		balloonsPart.setGroundLevel(672 * landscapeView.getVectorScale());
		alroVioSeasonBook.add(balloonsPart);
		setBalloons(balloonsPart);
		AirCoveredPart airCoveredPart = new AirCoveredPart("ground", 50.0f, 1000.0f);
		airCoveredPart.setDistance(5000.0f);
		airCoveredPart.setParallaxDistance(500.0f);
		airCoveredPart.snowInWinter = true;
		alroVioSeasonBook.add(airCoveredPart);
		// The tree gets an explicit distance of 500, while the house, fences and pond use
		// ObjectKinds.DEFAULT_DISTANCE; all five share a parallax distance of 500.
		StaticObjectPart tree = new StaticObjectPart("tree", 500.0f);
		tree.setParallaxDistance(500.0f);
		alroVioSeasonBook.add(tree);
		StaticObjectPart house = new StaticObjectPart("house", ObjectKinds.DEFAULT_DISTANCE);
		house.setParallaxDistance(500.0f);
		alroVioSeasonBook.add(house);
		StaticObjectPart fenceFront = new StaticObjectPart("fenceFront", ObjectKinds.DEFAULT_DISTANCE);
		fenceFront.setParallaxDistance(500.0f);
		alroVioSeasonBook.add(fenceFront);
		StaticObjectPart fenceBack = new StaticObjectPart("fenceBack", ObjectKinds.DEFAULT_DISTANCE);
		fenceBack.setParallaxDistance(500.0f);
		alroVioSeasonBook.add(fenceBack);
		StaticObjectPart pond = new StaticObjectPart("pond", ObjectKinds.DEFAULT_DISTANCE);
		pond.setParallaxDistance(500.0f);
		alroVioSeasonBook.add(pond);
		// Added to landPart directly rather than to the season book, with a parallax distance of
		// 300 instead of the 500 used by the scenery parts.
		FlowerForegroundPart flowerForegroundPart = new FlowerForegroundPart("foreground");
		flowerForegroundPart.vectorVerticalShift = -160.0f;
		flowerForegroundPart.assetsDir = "landscape/foreground/burdocks";
		flowerForegroundPart.setParallaxDistance(300.0f);
		flowerForegroundPart.setDebugSeasonId("summer");
		landscapeView.landPart.add(flowerForegroundPart);
		setFlowerForeground(flowerForegroundPart);
		AirplanesPart airplanesPart = new AirplanesPart();
		// Airplanes get a vertical range of 500 to 628 and a distance range of 1200 to 2000.
		airplanesPart.yRange = new FloatRange(500.0f, 628.0f);
		airplanesPart.distanceRange = new FloatRange(1200.0f, 2000.0f);
		alroVioSeasonBook.add(airplanesPart);
	}

	@Override
	protected void doPlayChange(boolean force) {
		DynamicWindModel dynamicWindModel = this.windModel;
		if (dynamicWindModel == null) {
			Intrinsics.throwUninitializedPropertyAccessException("windModel");
			throw null;
		}
		// The incoming flag is passed straight through as the wind model's play state.
		dynamicWindModel.setPlay(force);
	}

	/**
	 * Holds no members; the extra constructor only delegates to the private one.
	 */
	public static final class Companion {
		private Companion() {
		}

		public /* synthetic */ Companion(DefaultConstructorMarker marker) {
			this();
		}
	}
}
