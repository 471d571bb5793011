/*
 * Base composite task for loading a landscape: it keeps the context and landscape id a subclass
 * needs and holds the Landscape it produces.
 */
package yo.lib.gl.stage.landscape;

import app.weather.thunder.LandscapeContext;
import kotlin.jvm.internal.Intrinsics;

import rs.lib.mp.task.CompositeTask;

public class LandscapeLoadTask extends CompositeTask {
	protected LandscapeContext context;
	public Landscape landscape;
	public String landscapeId;

	public LandscapeLoadTask(LandscapeContext context, String landscapeId) {
		Intrinsics.checkNotNullParameter(context, "context");
		Intrinsics.checkNotNullParameter(landscapeId, "landscapeId");
		this.context = context;
		this.landscapeId = landscapeId;
	}

	/**
	 * Throws an uninitialized-property error until setLandscape has run, so callers may only read
	 * it after the subclass has built the landscape.
	 */
	public final Landscape getLandscape() {
		Landscape landscape = this.landscape;
		if (landscape != null) {
			return landscape;
		}
		Intrinsics.throwUninitializedPropertyAccessException("landscape");
		throw null;
	}

	public final void setLandscape(Landscape landscape) {
		Intrinsics.checkNotNullParameter(landscape, "<set-?>");
		this.landscape = landscape;
	}
}
