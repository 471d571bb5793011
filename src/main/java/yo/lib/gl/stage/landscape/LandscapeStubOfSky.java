/*
 * Keeps a sprite filled with a sky color that follows the landscape view's context. A listener is
 * added to the context's onChange when the sprite joins the stage and removed when it leaves, so
 * the color refreshes only while the sprite is on stage.
 */
package yo.lib.gl.stage.landscape;

import rs.lib.mp.display.Sprite;

import kotlin.jvm.internal.Intrinsics;

import app.weather.thunder.LandscapeContext;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

public final class LandscapeStubOfSky extends Sprite {
	private final LandscapeView landscapeView;
	private final EventListener<Event> onLandscapeContextChange;

	public LandscapeStubOfSky(LandscapeView landscapeView) {
		Intrinsics.checkNotNullParameter(landscapeView, "landscapeView");
		this.landscapeView = landscapeView;
		// Kept in a field so the same instance that was added can be removed in doStageRemoved.
		this.onLandscapeContextChange = new EventListener<Event>() {
			@Override
			public void onEvent(Event event) {
				LandscapeStubOfSky.this.updateColor();
			}
		};
	}

	// Uses the context's sky color when the setting is on, otherwise the sky model's color.
	private final void updateColor() {
		LandscapeContext landscapeContext = this.landscapeView.getContext();
		setColor(landscapeContext.getSettings().useCustomColor.isEnabled() ? landscapeContext.skyInfo.color : this.landscapeView.getSkyModel().getColor(255));
	}

	@Override
	protected void doStageAdded() {
		this.landscapeView.getContext().onChange.add(this.onLandscapeContextChange);
		// Sets the color at once instead of waiting for the next onChange event.
		updateColor();
	}

	@Override
	protected void doStageRemoved() {
		this.landscapeView.getContext().onChange.remove(this.onLandscapeContextChange);
	}
}
