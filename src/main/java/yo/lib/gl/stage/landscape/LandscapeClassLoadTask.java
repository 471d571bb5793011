/*
 * Builds a landscape from its registered info. doInit looks the id up in LandscapeInfoCollection,
 * calls the info's builder and initializes the result with the context and info. It then queues
 * the landscape's preload task as a child of this composite task. doFinish disposes that landscape
 * when the task was cancelled after it had started.
 */
package yo.lib.gl.stage.landscape;

import app.weather.thunder.LandscapeContext;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import rs.lib.mp.RsError;
import rs.lib.mp.task.TaskEvent;

public final class LandscapeClassLoadTask extends LandscapeLoadTask {
	public LandscapeClassLoadTask(LandscapeContext context, String landscapeId) {
		super(context, landscapeId);
		Intrinsics.checkNotNullParameter(context, "context");
		Intrinsics.checkNotNullParameter(landscapeId, "landscapeId");
		setName("LandscapeClassLoadTask, landscapeId=" + landscapeId);
	}

	@Override
	protected void doFinish(TaskEvent e) {
		Intrinsics.checkNotNullParameter(e, "e");
		super.doFinish(e);
		if (isCancelled() && isStarted()) {
			getLandscape().dispose();
		}
	}

	@Override
	protected void doInit() {
		super.doInit();
		LandscapeInfo info = LandscapeInfoCollection.INSTANCE.get(this.landscapeId);
		if (info == null) {
			// An unknown id ends the task with an error instead of throwing, and no landscape is
			// set in that case.
			errorFinish(new RsError("error", "LandscapeClassLoadTask.doInit(), LandscapeInfo not found, id=" + this.landscapeId));
			return;
		}
		Function0<Landscape> landscapeBuilder = info.getLandscapeBuilder();
		if (landscapeBuilder == null) {
			throw new IllegalStateException("Required value was null.");
		}
		Landscape landscape = landscapeBuilder.invoke();
		if (landscape == null) {
			throw new IllegalStateException("Required value was null.");
		}
		// The landscape must be set before init and before its preload task is created, since both
		// go through getLandscape().
		setLandscape(landscape);
		getLandscape().init(this.context, info);
		add(getLandscape().createPreloadTask(), false);
	}
}
