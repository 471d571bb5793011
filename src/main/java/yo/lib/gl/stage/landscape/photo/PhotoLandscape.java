/*
 * Defines a landscape identified by a URI whose content comes from a landscape manifest.
 * Preloading adds a delayed task group to the parent. When that group runs, it builds a main task
 * on the main thread. The main task may first delete outdated local files, then loads the
 * manifest. For remote landscapes, the manifest callback extends file expiry, may start a daily
 * server version check, and saves the info. After the main task succeeds, info and assetsDir are
 * set from the collection and the views controller continues with the preload task.
 */
package yo.lib.gl.stage.landscape.photo;

import android.net.Uri;

import java.io.File;
import java.util.List;

import rs.lib.mp.Log2;
import rs.lib.mp.task.DelayedTask;

import yo.lib.gl.stage.landscape.LandscapeServer;
import rs.lib.mp.thread.ThreadController;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.debug.Profiler;
import rs.lib.mp.task.Task;
import rs.lib.mp.task.BuilderTask;
import rs.lib.mp.task.TaskEvent;
import rs.lib.mp.task.TaskBuilder;
import rs.lib.mp.task.CompositeTask;
import rs.lib.mp.time.Clock;

import yo.lib.gl.stage.landscape.CheckLandscapeServerVersionTask;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.gl.stage.landscape.LandscapeManifestLoadTask;
import yo.lib.gl.stage.landscape.RemoveLandscapeFilesTask;

public final class PhotoLandscape extends Landscape {
    public static final PhotoLandscape.Companion Companion = new PhotoLandscape.Companion();
    private Uri url;
    /**
     * Added to rootPart in the constructor so it takes part in the landscape's part tree; doInit
     * initialises it.
     */
    private final PhotoViewsController viewsController;
    private boolean isManifestLoaded;
    private final Task.Callback onLandscapeManifestLoad;
    /**
     * Set in doContributePreloadTask and read when the main task finishes; it must be non-null
     * then, or that callback throws.
     */
    private CompositeTask preloadTask;
    private final Task.Callback glAfterMainTaskFinish;

    public PhotoLandscape(Uri url) {
        super();
        this.url = url;
        this.viewsController = new PhotoViewsController();
        this.rootPart.add(viewsController);

        this.onLandscapeManifestLoad = new Task.Callback() {
            @Override
            public void onFinish(TaskEvent event) {
                LandscapeManifestLoadTask loadTask = (LandscapeManifestLoadTask)event.getTask();
                // Cancelled or failed manifest loads, and loads finishing after disposal, change
                // nothing; errors surface through the task itself.
                if (loadTask.isCancelled()) {
                    return;
                } else if (loadTask.getError() != null) {
                    return;
                }
                if (PhotoLandscape.this.isDisposed()) return;

                LandscapeInfo info = LandscapeInfoCollection.INSTANCE.get(loadTask.getLandscapeId());
                if (info == null) {
                    Log2.warning("info is null", "myUrl=" + PhotoLandscape.this.getUrl() + ", loadTask.getLandscapeId()=" + loadTask.getLandscapeId());
                }
                else {
                    String id = info.getId();
                    if (id == null) throw new IllegalStateException("Required value was null.");
                    // File timestamps and version checks apply only to remote landscapes; local
                    // and asset ones are just loaded.
                    if (LandscapeInfo.Companion.isRemote(id)) {
                        PhotoLandscape.this.updateLandscapeFileTimestamp(info);
                        PhotoLandscape.this.startCheckVersionTaskIfRequired(info);
                        info.apply();
                        LandscapeInfoCollection.apply();
                    }
                }
            }
        };

        this.glAfterMainTaskFinish = new Task.Callback() {
            @Override
            public void onFinish(TaskEvent event) {
                Task task = event.getTask();
                // Only a successful main task marks the manifest as loaded; the info for the URL
                // is then required to exist in the collection.
                if (!task.isSuccess()) return;
                PhotoLandscape.this.isManifestLoaded = true;

                String uri = String.valueOf(PhotoLandscape.this.getUrl());
                LandscapeInfo info = LandscapeInfoCollection.INSTANCE.get(uri);
                PhotoLandscape landscape = PhotoLandscape.this;
                if (info == null) throw new IllegalStateException("Required value was null.");
                landscape.info = info;
                landscape.assetsDir = info.getLocalPath();
                CompositeTask preloadTask = PhotoLandscape.this.preloadTask;
                if (preloadTask == null) throw new IllegalStateException("Required value was null.");
                PhotoLandscape.this.viewsController.afterManifestPreload(preloadTask);
            }
        };
    }

    private final CompositeTask createMainPreloadTask() {
        // Stops the profiler's current measurement before building the task chain.
        Profiler.instance.getCurrent().stop();

        CompositeTask mainTask = new CompositeTask();
        mainTask.setName("PhotoLandscape.mainTask()");

        String uri = String.valueOf(url);
        LandscapeInfo info = LandscapeInfoCollection.INSTANCE.get(uri);
        // delete old landscape files if remote update is pending
        if (info != null && info.isRedownloadPending()) {
            String id = Companion.parseShortId(uri);
            String localPath = LandscapeServer.getLandscapeDir(id);
            File file = new File(localPath);
            if (file.exists()) {
                RemoveLandscapeFilesTask removeFilesTask = new RemoveLandscapeFilesTask(uri);
                // "successive" makes the manifest load wait until the files are removed.
                mainTask.add(removeFilesTask, false, "successive");

                removeFilesTask.onFinishSignal.add(new EventListener<Event>() {
                    @Override
                    public void onEvent(Event event) {
                        if (!removeFilesTask.isSuccess()) return;
                        info.setRedownloadPending(false);
                        info.apply();
                        LandscapeInfoCollection.apply();
                    }
                });
            }
            else {
                info.setRedownloadPending(false);

                info.apply();
                LandscapeInfoCollection.apply();
            }
        }

        Task loadTask = new LandscapeManifestLoadTask(String.valueOf(url));
        loadTask.onFinishCallback = onLandscapeManifestLoad;
        mainTask.add(loadTask, false, "successive");

        return mainTask;
    }

    private final void startCheckVersionTaskIfRequired(LandscapeInfo info) {
        String id = info.getId();
        long now = Clock.now();
        long lastCheckTime = info.getServerVersionCheckTimestamp();
        // Checks at most once per 86400000 ms (24 hours) after a recorded check; an unset
        // timestamp never triggers a check here. The timestamp is updated before the check starts.
        if (LandscapeInfo.Companion.isRemote(id) && !Clock.isUnset(lastCheckTime) && now > lastCheckTime + 86400000L) {
            Log2.info("CheckLandscapeServerVersion for " + id);
            info.setServerVersionCheckTimestamp(now);
            (new CheckLandscapeServerVersionTask(id)).start();
        }
    }

    private final void updateLandscapeFileTimestamp(LandscapeInfo info) {
        long expirationGmt = info.getFilesExpirationGmt();
        String id = info.getId();
        String message = "PhotoLandscape.onManifestLoad(), id=" + id + ", lastUsed=";
        Log2.info(message + (Clock.isUnset(expirationGmt) ? "?" : Clock.format(expirationGmt) + " GMT"));
        // Moves the expiry to 604800000 ms (7 days) after now each time the manifest loads, so
        // files in regular use keep getting extended.
        info.setFilesExpirationGmt(Clock.now() + 604800000L);
    }

    @Override
    protected void doContributePreloadTask(CompositeTask parent) {
        CompositeTask taskGroup = new CompositeTask();
        // BuilderTask builds the main task only when it runs, so redownload state and info are
        // read at preload time, not when the task is contributed.
        Task mainTask = new BuilderTask(ThreadController.main(), new TaskBuilder() {
            @Override
            public Task build() {
                return createMainPreloadTask();
            }
        });
        mainTask.onFinishCallback = glAfterMainTaskFinish;
        taskGroup.add(mainTask);

        taskGroup.setName("PhotoLandscape.myLoadTask, uri=" + this.getUrl());
        taskGroup.onStartSignal.add(new EventListener<Event>() {
            @Override
            public void onEvent(Event event) {
                // Lets the base Landscape track the group as its content-load task from the moment
                // it starts.
                PhotoLandscape.this.contentLoadTaskStart(taskGroup);
            }
        });

        // The group is wrapped in a DelayedTask of 2000L and added as a successive child, so it
        // runs after earlier parent tasks and the delay.
        parent.add(new DelayedTask(2000L, taskGroup), false, "successive");

        taskGroup.setName("PhotoLandscape.myPreloadTask, uri=" + this.getUrl());
        this.preloadTask = taskGroup;
    }

    @Override
    protected void doDispose() {
        Task task = this.preloadTask;
        if (task != null) {
            // An unfinished preload is cancelled so its callbacks do not act on a disposed
            // landscape; the reference is dropped in either case.
            if (!task.isFinished()) task.cancel();
            this.preloadTask = null;
        }
        super.doDispose();
    }

    @Override
    protected void doInit() {
        this.viewsController.init();
    }

    public final Uri getUrl() {
        return this.url;
    }

    public final boolean isManifestLoaded() {
        return this.isManifestLoaded;
    }

    public final void setUrl(Uri value) {
        this.url = value;
    }

    @Override
    public String toString() {
        // Prefers the manifest's name, then the URL, then the default object text.
        if (this.info != null) {
            LandscapeInfo info = this.info;
            if (info.hasManifest && info.getManifest().getName() != null) {
                String name = this.info.getManifest().getName();
                return name;
            }
        }

        Uri currentUrl = this.url;
        String result;
        if (currentUrl != null) {
            result = String.valueOf(currentUrl);
        } else {
            result = super.toString();
        }

        return result;
    }

    public static final String parseShortId(String url) {
        return Companion.parseShortId(url);
    }

    public static final class Companion {
        private Companion() {
        }

        public final String parseShortId(String url) {
            Uri uri = Uri.parse(url);
            return parseShortId(uri);
        }

        public final String parseShortId(Uri url) {
            List<String> pathSegments = url.getPathSegments();
            // The id is the second path segment; for a path "/landscape/abc" the segments are
            // "landscape" and "abc", giving "abc". Fewer than two segments throw.
            if (pathSegments.size() < 2) {
                throw new RuntimeException("pathSegments.size() is less than 2, url: " + url);
            } else {
                return pathSegments.get(1);
            }
        }
    }
}
