/*
 * Loads one season's sprite library during preload and shows the page built from it; the library
 * lives from the preload's finish until disposal. doCreatePreloadTask starts the load and also
 * waits for the shared landscape textures. doCreateDob builds the page for the season that was
 * actually loaded, doAttach may size the view from that page, and doDispose frees the library.
 */
package yo.lib.gl.stage.landscape.parts;

import app.weather.thunder.ContextDelta;
import rs.lib.mp.Log2;
import rs.lib.mp.display.AlroVio;
import rs.lib.mp.display.AlroVioLoadTask;
import rs.lib.mp.display.DisplayContainer;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.task.CompositeTask;
import rs.lib.mp.task.Task;
import yo.lib.gl.stage.CoreTexturesRepo;
import yo.lib.gl.stage.landscape.LandscapePart;

/**
 * A part whose art is the season's page of a sprite library: it loads "assetsDir/season" (the
 * season of the context, or the one set with setDebugSeasonId) while the landscape preloads, shows
 * that season's symbol as its content, and its child parts find their objects in it by name. As the
 * land (the default), it gives the landscape view the page's size when the view has none.
 */
public class AlroVioSeasonBook extends LandscapePart {
    /** Folder of the season libraries; the landscape's own folder when null. */
    public String assetsDir;
    /**
     * When false, doAttach never sizes the view from the page.
     */
    protected boolean myIsLandRole = true;
    /** True while the season's content is shown. */
    protected boolean seasonAttached = false;
    private String debugSeasonId;
    private AlroVioLoadTask loadTask;
    private AlroVio alroVio;
    private String loadedSeasonId;

    public AlroVioSeasonBook(String name) {
        super(name);
    }

    public void setDebugSeasonId(String seasonId) {
        debugSeasonId = seasonId;
    }

    public String getSeasonId() {
        return debugSeasonId != null ? debugSeasonId : context.getCalendar().getSeasonId();
    }

    public AlroVio getAlroVio() {
        return alroVio;
    }

    private String resolveAssetsDir() {
        return assetsDir != null ? assetsDir : landscape.getAssetsTextureDir();
    }

    @Override
    protected Task doCreatePreloadTask() {
        String dir = resolveAssetsDir();
        if (dir == null) {
            Log2.warn("AlroVioSeasonBook, no assets folder, name=" + name);
            return null;
        }
        // The season is fixed now and kept as loadedSeasonId on success, so a later debug id or
        // calendar change cannot mismatch the page built from this library.
        final String seasonId = getSeasonId();
        final AlroVioLoadTask task = new AlroVioLoadTask(getRenderer(), dir + "/" + seasonId, 1);
        loadTask = task;
        task.onFinishSignal.add(e -> {
            // Only the latest preload task may store its result; one replaced by a newer call is
            // ignored, and loadTask is cleared once its own result arrives.
            if (task != loadTask) {
                return;
            }
            loadTask = null;
            if (task.isSuccess() && task.alroVio != null) {
                // A library arriving after disposal has no owner, so it is freed instead of
                // stored. On failure alroVio keeps its old value, and doCreateDob falls back to an
                // empty container.
                if (isDisposed) {
                    task.alroVio.dispose();
                    return;
                }
                alroVio = task.alroVio;
                loadedSeasonId = seasonId;
            }
        });
        // The parts in the book draw from the shared landscape library too (birds, airplanes).
        CompositeTask all = new CompositeTask();
        all.setName("AlroVioSeasonBook preload, name=" + name);
        all.add(task);
        Task shared = CoreTexturesRepo.get(getRenderer()).getLandscapeTextures().task;
        // An already finished shared task adds no wait.
        if (!shared.isFinished()) {
            all.add(new SharedTaskWait(shared), true);
        }
        return all;
    }

    /** Finishes when the shared task does, without owning it (cancelling this leaves it running). */
    private static final class SharedTaskWait extends Task {
        private final Task shared;

        SharedTaskWait(Task shared) {
            this.shared = shared;
        }

        @Override
        protected void doStart() {
            // finishLike copies the shared task's outcome; the listener checks isFinished because
            // this wait may already have ended, for example by cancel, before the shared task
            // does.
            if (shared.isFinished()) {
                finishLike(shared);
                return;
            }
            shared.onFinishSignal.once(e -> {
                if (!isFinished()) {
                    finishLike(shared);
                }
            });
        }
    }

    @Override
    protected DisplayObject doCreateDob() {
        DisplayObject page = alroVio != null ? alroVio.buildDob(loadedSeasonId) : null;
        if (page == null) {
            Log2.warn("AlroVioSeasonBook, no season page, name=" + name + ", season=" + loadedSeasonId);
            return new DisplayContainer();
        }
        return page;
    }

    @Override
    protected void doAttach() {
        seasonAttached = alroVio != null;
        // A view width of -1 means unsized; the view then takes the season page's width and
        // height, truncated to whole pixels.
        if (myIsLandRole && seasonAttached && getView().getWidth() == -1) {
            DisplayObject page = dob;
            if (page != null) {
                getView().setWidth((int) rs.lib.mp.display.DisplayUtils.computeWidth(page));
                getView().setHeight((int) rs.lib.mp.display.DisplayUtils.getHeight(page));
            }
        }
    }

    @Override
    protected void doDetach() {
        seasonAttached = false;
    }

    @Override
    protected void doDispose() {
        // With alroVio null, a later doCreateDob gives an empty container.
        if (alroVio != null) {
            alroVio.dispose();
            alroVio = null;
        }
    }

    /**
     * Context changes and play have no effect on the book itself.
     */
    @Override
    protected void doLandscapeContextChange(ContextDelta delta) {
    }

    @Override
    protected void doPlay(boolean value) {
    }
}
