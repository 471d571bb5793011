/*
 * Binds a landscape view to the Actor base. The projector comes from the view when it has one.
 * While the actor is on stage, it follows the context's play state through a listener and runs on
 * the context's ticker. doStageAdded subscribes and doStageRemoved unsubscribes, so the two must
 * stay paired to avoid a listener left on the context.
 */
package yo.lib.gl.stage.landscape;

import app.weather.thunder.LandscapeContext;
import app.lib.model.weather.core.Weather;
import app.actor.Actor;
import kotlin.jvm.internal.Intrinsics;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

public class LandscapeActor extends Actor {
	public LandscapeView landscapeView;
	private final EventListener<Event> onStagePlayChange;
	private boolean isInsideStageAdded;

	public LandscapeActor(LandscapeView landscapeView, DisplayObject view) {
		super(view);
		Intrinsics.checkNotNullParameter(landscapeView, "landscapeView");
		this.landscapeView = landscapeView;
		setProjector(landscapeView.getHasProjector() ? this.landscapeView.getProjector() : null);
		this.onStagePlayChange = new EventListener<Event>() {
            @Override
            public void onEvent(Event e) {
                // A disposed actor ignores play-change events that still reach it.
                if (LandscapeActor.this.isDisposed()) {
                    return;
                }
                LandscapeActor.this.handleStagePlayChange();
            }
        };
	}

	private final void handleStagePlayChange() {
		setPlay(this.landscapeView.getContext().isPlay());
	}

    public final LandscapeContext getContext() {
        return this.landscapeView.getContext();
    }

	@Override
	protected void doStageAdded() {
		super.doStageAdded();
		// Play is synced once on entry, because the listener only reports changes made after it is
		// added.
		setPlay(getContext().isPlay());
		LandscapeContext context = this.landscapeView.getContext();
		context.getOnPlayChange().add(this.onStagePlayChange);
		setTicker(context.ticker);
	}

	@Override
	protected void doStageRemoved() {
		LandscapePart landscapeView = this.landscapeView;
		// Teardown mirrors doStageAdded in reverse: stop play, drop the listener, clear the
		// ticker, and only then let the base class finish its own removal.
		setPlay(false);
		landscapeView.getContext().getOnPlayChange().remove(this.onStagePlayChange);
		setTicker(null);
		super.doStageRemoved();
	}

	public final float getLandscapeVectorScale() {
		return this.landscapeView.getVectorScale();
	}

	public Weather getWeather() {
		return this.landscapeView.getContext().getWeather();
	}
}
