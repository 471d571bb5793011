/*
 * Resolves a landscape id to a manifest and records it in the shared LandscapeInfoCollection,
 * using child tasks run by the composite parent. Local and content ids go straight to a
 * LandscapeManifestDiskLoadTask. Other ids first download landscape.ywlj into the landscape's
 * directory and, once that download succeeds, add a disk load for that directory. Each successful
 * disk load calls onManifestLoaded, and a retry clears the downloaded directory before loading
 * again.
 */
package yo.lib.gl.stage.landscape;

import android.net.Uri;

import java.io.File;



import rs.lib.mp.net.DownloadTask;

import rs.lib.mp.task.TaskEvent;
import rs.lib.mp.task.CompositeTask;
import rs.lib.mp.task.Task;

import yo.lib.gl.stage.landscape.photo.PhotoLandscape;

public final class LandscapeManifestLoadTask extends CompositeTask {
    private final String landscapeId;

    public LandscapeManifestLoadTask(String landscapeId) {
        super();
        this.landscapeId = landscapeId;
        // Lets the user retry after an error, which leads to doRetry.
        this.setUserCanRetryAfterError(true);
    }

    private void addDiskLoadTask(Uri uri) {
        LandscapeManifestDiskLoadTask task = new LandscapeManifestDiskLoadTask(uri);
        // Only a successful load is recorded; this listener does nothing on failure.
        task.onFinishSignal.add(event -> {
            if (task.isSuccess()) {
                onManifestLoaded(task.getResult(), task.getUrl());
            }
        });
        this.add(task, false, "successive");
    }

    void afterDownload() {
        // A directory URL makes the disk task read the downloaded landscape.ywlj as a bare
        // manifest rather than as an archive.
        this.addDiskLoadTask(this.composeLandscapeDirUrl());
    }

    public final String getLandscapeId() {
        return this.landscapeId;
    }

    private Uri composeLandscapeDirUrl() {
        String shortId = PhotoLandscape.Companion.parseShortId(this.landscapeId);
        String localDir = LandscapeServer.INSTANCE.getLandscapeDirPath(shortId);
        Uri uri = Uri.parse("file://" + new File(localDir).getAbsolutePath());
        return uri;
    }

    private void load(boolean force) {
        // Local and content ids are URIs themselves, so they are parsed and read directly with no
        // download.
        if (LandscapeInfo.Companion.isLocal(this.landscapeId)) {
            Uri uri = Uri.parse(this.landscapeId);
            this.addDiskLoadTask(uri);
            return;
        }
        if (LandscapeInfo.Companion.isContentUrl(this.landscapeId)) {
            Uri uri = Uri.parse(this.landscapeId);
            this.addDiskLoadTask(uri);
            return;
        }
        String shortId = PhotoLandscape.Companion.parseShortId(this.landscapeId);
        String url = LandscapeServer.INSTANCE.getLandscapeFileUrl(shortId, "landscape.ywlj");
        File localDir = new File(LandscapeServer.INSTANCE.getLandscapeDirPath(shortId));
        DownloadTask downloadTask = new DownloadTask(url, localDir);
        // doInit passes false here, while doRetry passes its fireEvents flag.
        downloadTask.force = force;
        Task.Callback listener = new Task.Callback() {
            @Override
            public void onFinish(TaskEvent event) {
                if (downloadTask.isSuccess()) {
                    afterDownload();
                }
            }

        };
        downloadTask.onFinishCallback = listener;
        this.add(downloadTask, false, "successive");
    }

    void onManifestLoaded(LandscapeManifest manifest, Uri url) {
        LandscapeInfoCollection collection = LandscapeInfoCollection.INSTANCE;
        // The entry is created on first use, so a manifest for an id not yet in the collection is
        // still stored.
        LandscapeInfo info = collection.get(this.landscapeId);
        if (info == null) {
            info = new LandscapeInfo(this.getLandscapeId());
            collection.put(info);
        }
        info.setManifest(manifest);
        if ("file".equalsIgnoreCase(url.getScheme())) {
            String urlString = url.toString();
            String localPath = urlString.replace("file://", "");
            info.setLocalPath(localPath);
        }
        if ("assets".equalsIgnoreCase(url.getScheme())) {
            String urlString = url.toString();
            String localPath = urlString.replace("assets://", "");
            info.setLocalPath(localPath);
        }

    }

    @Override
    protected void doInit() {
        super.doInit();
        load(false);
    }

    @Override
    protected void doRetry(boolean fireEvents) {
        // Only downloaded landscapes have a directory of their own, so only their files are
        // removed before the new attempt.
        if (!LandscapeInfo.Companion.isLocal(this.landscapeId) && !LandscapeInfo.Companion.isContentUrl(this.landscapeId)) {

            String path = this.composeLandscapeDirUrl().getPath();
            if (path == null) throw new IllegalStateException("Required value was null.");
            File localDir = new File(path);
            if (localDir.exists()) {
                kotlin.io.FilesKt.deleteRecursively(localDir);
            }
        }
        // fireEvents is passed on as the download's force flag.
        load(fireEvents);
    }
}
