/*
 * Runs one restore at a time. start picks a source folder (the restore uri the manager holds, else
 * its YOWINDOW source) and copies its landscape files on a task. On finish it clears the restore
 * uri, hides progress and dispatches the count. The running task is kept in task, which also
 * serves as the running flag; cancel drops it first, so the finish callback of a cancelled task
 * does nothing.
 */
package yo.host.ui.landscape.controller;

import android.content.Context;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;
import androidx.lifecycle.MutableLiveData;

import java.io.File;

import rs.lib.mp.ContextHolder;
import rs.lib.mp.Log2;
import rs.lib.mp.event.EventDispatcher;
import rs.lib.mp.locale.Localization;
import rs.lib.mp.task.RunnableTask;
import rs.lib.mp.thread.ThreadController;
import yo.host.HostApp;
import yo.host.ui.landscape.LandscapeItemManager;
import yo.host.ui.landscape.organizer.model.LoadingState;
import yo.skyeraser.core.PhotoLandscapeHelper;

/**
 * Restores the user's own landscapes under scoped storage: copies the landscape files of the
 * granted storage folder (or of the folder picked to restore from) into the app's folder of the
 * user's landscapes, then tells [onFinished] with the number copied.
 */
public final class RestoreController {
    public final EventDispatcher<Integer> onFinished = new EventDispatcher<>();
    private MutableLiveData<LoadingState> progressLive;
    private RunnableTask<Integer> task;

    public void bindProgress(MutableLiveData<LoadingState> progressLive) {
        this.progressLive = progressLive;
    }

    public boolean isRunning() {
        return task != null;
    }

    public void start() {
        // Main thread only: task is read and written without locks, and progress is set with
        // setValue.
        ThreadController.assertMainThread();
        // A second start while a restore runs is ignored, not queued.
        if (task != null) {
            return;
        }
        final Context context = ContextHolder.getContext();
        LandscapeItemManager manager = HostApp.getInstance().getModel().getLandscapeManager();
        Uri restoreUri = manager.getRestoreUri();
        // A restore uri set on the manager wins over the granted storage folder; either may give
        // null, which copyLandscapes reports as 0 copied.
        final DocumentFile source = restoreUri != null ? DocumentFile.fromTreeUri(context, restoreUri)
                : manager.getSource(LandscapeItemManager.LandscapeSourceKind.YOWINDOW);
        final File target = new File(new PhotoLandscapeHelper(context).getDirPath(PhotoLandscapeHelper.STORAGE_MY));
        Log2.info("RestoreController", "start: from " + (source == null ? null : source.getUri()));
        showProgress(new LoadingState(true, Localization.get("Please wait...")));
        final RunnableTask<Integer> t = new RunnableTask<Integer>() {
            @Override
            protected void doRun() {
                try {
                    setResult(LandscapeFileCopier.copyLandscapes(context, source, target));
                } catch (java.io.IOException e) {
                    throw new IllegalStateException(e);
                }
            }
        };
        t.onFinishCallback = e -> {
            // Ignores the finish of a task that was cancelled or replaced, so that task neither
            // clears the restore uri nor dispatches.
            if (task != t) {
                return;
            }
            task = null;
            // The restore uri is used once: later starts fall back to the granted YOWINDOW folder.
            manager.setRestoreUri(null);
            showProgress(LoadingState.NONE);
            // A task that did not succeed gives null, dispatched as 0, so listeners cannot tell a
            // failure from a folder with nothing new.
            Integer count = t.isSuccess() ? t.getResult() : null;
            Log2.info("RestoreController", "finished: copied " + count);
            onFinished.dispatch(count == null ? 0 : count);
        };
        task = t;
        t.start();
    }

    public void cancel() {
        RunnableTask<Integer> t = task;
        if (t == null) {
            return;
        }
        // task is cleared before cancelling, so the finish callback's identity check ignores this
        // task; onFinished is not dispatched and the restore uri stays set.
        task = null;
        t.cancel();
        showProgress(LoadingState.NONE);
    }

    private void showProgress(LoadingState state) {
        if (progressLive != null) {
            progressLive.setValue(state);
        }
    }
}
