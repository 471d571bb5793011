/*
 * Composite task that loads a landscape by id and installs it in a LandscapeHost. doInit builds a
 * child load task through LandscapeLoadTaskFactory and adds it. The load's finish callback sets
 * the context's preview mode, installs the loaded landscape, or the host's empty one when none was
 * produced, clears its reference and then asks the model's updater to update. A cancelled load
 * leaves the host unchanged.
 */
package yo.lib.gl.stage;

import app.weather.thunder.LandscapeContext;

import kotlin.text.StringsKt;

import rs.lib.mp.Diagnostics;
import rs.lib.mp.task.CompositeTask;
import rs.lib.mp.task.Task;
import rs.lib.mp.task.TaskEvent;

import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeLoadTask;
import yo.lib.gl.stage.landscape.LandscapeLoadTaskFactory;

public final class OpenLandscapeTask extends CompositeTask {
    private final LandscapeHost landscapeHost;
    private final String landscapeId;
    public boolean isPreview;
    private LandscapeLoadTask landscapeLoadTask;
    private final Task.Callback onLoadFinish;

    public OpenLandscapeTask(LandscapeHost landscapeHost, String landscapeId) {
        super();
        this.landscapeHost = landscapeHost;
        this.landscapeId = landscapeId;
        // An id containing '#' is recorded as a diagnostics extra and then rejected with
        // IllegalArgumentException.
        if (StringsKt.contains(this.landscapeId, "#", false)) {
            Diagnostics.Companion.setExtra("landscapeId", this.landscapeId);
            throw new IllegalArgumentException("unexpected landscape id");
        } else {
            this.setName("OpenLandscapeTask, landscapeId=" + this.landscapeId);
            this.onLoadFinish = new Task.Callback() {
                @Override
                public void onFinish(TaskEvent event) {
                    LandscapeLoadTask task = OpenLandscapeTask.this.landscapeLoadTask;
                    // A finish with no stored task is logged as an exception rather than thrown.
                    if (task == null) {
                        Diagnostics.Companion.setExtra("landscapeId", OpenLandscapeTask.this.getLandscapeId());
                        Diagnostics.Companion.logException(new IllegalStateException("landscapeLoadTask is null"));
                    } else if (task.isCancelled()) {
                        OpenLandscapeTask.this.landscapeLoadTask = null;
                    } else {
                        LandscapeContext context = OpenLandscapeTask.this.landscapeHost.getContext();
                        // Preview mode is true only when isPreview is set and the load succeeded,
                        // so a failed preview load gives false. isPreview must be set before the
                        // load finishes.
                        context.previewMode = OpenLandscapeTask.this.isPreview && task.isSuccess();
                        Landscape ls = task.landscape;
                        // A load that produced no landscape installs the host's empty landscape
                        // instead.
                        OpenLandscapeTask.this.landscapeHost.setLandscape(ls != null ? ls : OpenLandscapeTask.this.landscapeHost.getEmptyLandscape());
                        OpenLandscapeTask.this.landscapeLoadTask = null;
                        // The update runs only after the new landscape is installed.
                        context.model.getController().getUpdater().update();
                    }
                }
            };
        }
    }

    public final String getLandscapeId() {
        return this.landscapeId;
    }

    @Override
    protected void doInit() {
        LandscapeLoadTask task = LandscapeLoadTaskFactory.INSTANCE.build(this.landscapeHost.getContext(), this.landscapeId);
        // The callback is set before the task is added, so it is in place for its finish.
        task.onFinishCallback = this.onLoadFinish;
        this.landscapeLoadTask = task;
        this.add(this.landscapeLoadTask);
    }
}
