/*
 * Runs file copies for the landscape organizer off the main thread and reports them through the
 * LiveData its owner hands in. importLandscape and restoreFrom both go through run, which counts
 * the job in busyCount (shared by all instances), shows progress, starts the task and, on finish,
 * undoes the count and the progress. Each job's own handler then reloads a repository category and
 * posts a uri or a toast. processActivityResult routes picker results to the two jobs by request
 * code. writeState and readState carry an import across recreation of the screen: the picked uri
 * is saved only while a copy runs, and started again only if nothing is running.
 */
package yo.host.ui.landscape.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.documentfile.provider.DocumentFile;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.io.File;
import java.io.IOException;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import rs.lib.mp.ContextHolder;
import rs.lib.mp.Log2;
import rs.lib.mp.locale.Localization;
import rs.lib.mp.task.RunnableTask;
import rs.lib.mp.thread.ThreadController;
import yo.host.HostApp;
import yo.host.ui.landscape.LandscapeItemManager;
import yo.host.ui.landscape.organizer.model.LoadingState;
import yo.host.ui.landscape.organizer.model.ToastMessage;
import yo.host.ui.landscape.repository.OrganizerRepository;
import yo.skyeraser.core.PhotoLandscapeHelper;

/**
 * Brings landscape files in: a landscape file the user picked is copied into the imported
 * landscapes (its new id then comes out of [getUriLive]); a folder picked to restore from has its
 * landscape files copied into the user's own landscapes.
 */
public final class FileSourceController {
    /** Request codes of the pickers whose results come here. */
    public static final int RC_IMPORT_FILE = 12;
    public static final int RC_RESTORE_FOLDER = 13;

    /**
     * Number of copies started by run and not yet finished, counted across every instance; because
     * it is static, a recreated controller still sees a copy started by the one before it.
     */
    private static int busyCount;

    private OrganizerRepository repository;
    private MutableLiveData<LoadingState> progressLive;
    private MutableLiveData<ToastMessage> messageLive;
    private final MutableLiveData<Uri> uriLive = new MutableLiveData<>();
    private Function0<Unit> onSaveRequest;
    /**
     * Uri of the import in progress: set by importLandscape, cleared by every finish in run (a
     * restore's too), and saved by writeState.
     */
    private Uri pendingUri;

    /** A file is being copied in (by any organizer). */
    public static boolean isBusy() {
        return busyCount > 0;
    }

    public void setRepository(OrganizerRepository repository) {
        this.repository = repository;
    }

    public void setProgressLive(MutableLiveData<LoadingState> progressLive) {
        this.progressLive = progressLive;
    }

    public void setMessageLive(MutableLiveData<ToastMessage> messageLive) {
        this.messageLive = messageLive;
    }

    public void setOnSaveRequest(Function0<Unit> onSaveRequest) {
        this.onSaveRequest = onSaveRequest;
    }

    /** The id (a file uri) of each landscape file imported. */
    public LiveData<Uri> getUriLive() {
        return uriLive;
    }

    /**
     * Opens the user's landscape storage: under scoped storage without a granted folder, the
     * host is asked to run the storage wizard first.
     */
    public void open() {
        LandscapeItemManager manager = HostApp.getInstance().getModel().getLandscapeManager();
        // The wizard is requested only when storage access is required and no YOWINDOW source is
        // granted; with no onSaveRequest set, this case just returns. In every other case nothing
        // is opened here, only logged.
        if (manager.isStorageAccessRequired() && manager.getSource(LandscapeItemManager.LandscapeSourceKind.YOWINDOW) == null) {
            if (onSaveRequest != null) {
                onSaveRequest.invoke();
            }
            return;
        }
        Log2.info("FileSourceController", "open: storage available");
    }

    /** Copies a picked landscape file into the imported landscapes. */
    public void importLandscape(Uri uri) {
        // This method sets pendingUri and, through run, sets progressLive with setValue, which
        // LiveData allows only on the main thread.
        ThreadController.assertMainThread();
        final Context context = ContextHolder.getContext();
        // Target folder for imported files; the copy keeps the picked file's display name, so an
        // earlier import with the same name is overwritten.
        final File dir = new File(new PhotoLandscapeHelper(context).getDirPath(PhotoLandscapeHelper.STORAGE_IMPORTED_FILES));
        // Set before the task starts, so writeState can keep it if the screen is recreated while
        // the copy runs.
        pendingUri = uri;
        run(new RunnableTask<Uri>() {
            @Override
            protected void doRun() {
                try {
                    File file = LandscapeFileCopier.copy(context, uri, dir, LandscapeFileCopier.getDisplayName(context, uri));
                    setResult(Uri.fromFile(file));
                } catch (IOException e) {
                    // doRun declares no checked exceptions, so an I/O failure is rethrown
                    // unchecked; the handler below treats a task that did not succeed as having no
                    // result.
                    throw new IllegalStateException(e);
                }
            }
        }, task -> {
            // The result comes back as Object because Done takes RunnableTask<?>, hence the cast;
            // a task that did not succeed gives null, and the user sees the error toast.
            Uri landscapeUri = task.isSuccess() ? (Uri) task.getResult() : null;
            if (landscapeUri == null) {
                message(Localization.get("Error"));
                return;
            }
            // Imported landscapes are listed under the "recent" category, so that category is
            // reloaded before the new uri is posted.
            if (repository != null) {
                repository.reloadCategory("recent");
            }
            uriLive.setValue(landscapeUri);
        });
    }

    /** Copies the landscape files of a picked folder into the user's own landscapes. */
    public void restoreFrom(Uri treeUri) {
        ThreadController.assertMainThread();
        final Context context = ContextHolder.getContext();
        final File dir = new File(new PhotoLandscapeHelper(context).getDirPath(PhotoLandscapeHelper.STORAGE_MY));
        run(new RunnableTask<Integer>() {
            @Override
            protected void doRun() {
                try {
                    // copyLandscapes returns 0 for a null or non-folder source, so a uri that
                    // gives no folder reaches the same toast as an empty folder.
                    setResult(LandscapeFileCopier.copyLandscapes(context, DocumentFile.fromTreeUri(context, treeUri), dir));
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
        }, task -> {
            Integer count = task.isSuccess() ? (Integer) task.getResult() : null;
            // A failure (null) and zero copies give the same toast. For example, a folder whose
            // files all already exist in the target gives 0 here.
            if (count == null || count == 0) {
                message(Localization.get("No landscapes found"));
                return;
            }
            if (repository != null) {
                // Restored files go to the user's own folder, which is listed under "author".
                repository.reloadCategory("author");
            }
            message(Localization.get("Your landscapes restored"));
        });
    }

    public void processActivityResult(int requestCode, int resultCode, Intent data) {
        // Either RESULT_OK or result code 10 counts as success; any other code, or a result
        // without a data uri, is ignored.
        boolean ok = resultCode == Activity.RESULT_OK || resultCode == 10;
        Uri uri = data == null ? null : data.getData();
        if (!ok || uri == null) {
            return;
        }
        // Request codes other than RC_IMPORT_FILE and RC_RESTORE_FOLDER are ignored.
        if (requestCode == RC_IMPORT_FILE) {
            importLandscape(uri);
        } else if (requestCode == RC_RESTORE_FOLDER) {
            restoreFrom(uri);
        }
    }

    public void writeState(Bundle outState) {
        // Saved only while a copy runs: once run's finish has cleared pendingUri, the import is
        // done and must not be repeated.
        if (pendingUri != null && isBusy()) {
            outState.putParcelable("fileSourcePendingUri", pendingUri);
        }
    }

    /** An import cut short by the screen's recreation is started again. */
    public void readState(Bundle state) {
        Uri uri = state.getParcelable("fileSourcePendingUri");
        // Restarts only when no copy is running, so a copy still going on from the previous
        // instance (busyCount is static) is not started twice.
        if (uri != null && !isBusy()) {
            importLandscape(uri);
        }
    }

    private interface Done {
        void onDone(RunnableTask<?> task);
    }

    /**
     * The count and progress are reset in the finish callback before done runs, so a handler that
     * checks isBusy or starts another job sees this one as finished. The callback is attached
     * before start is called.
     */
    private void run(RunnableTask<?> task, Done done) {
        busyCount++;
        progress(new LoadingState(true, Localization.get("Please wait...")));
        task.onFinishCallback = e -> {
            busyCount--;
            pendingUri = null;
            progress(LoadingState.NONE);
            done.onDone(task);
        };
        task.start();
    }

    /**
     * With no LiveData set, progress states and toasts are simply dropped.
     */
    private void progress(LoadingState state) {
        if (progressLive != null) {
            progressLive.setValue(state);
        }
    }

    private void message(String text) {
        if (messageLive != null) {
            messageLive.setValue(new ToastMessage(text, false));
        }
    }
}
