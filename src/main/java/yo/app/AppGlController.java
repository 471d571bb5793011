/*
 * Drives the main screen's GL start-up as a chain of callbacks. The surface's creation runs
 * startGl on the GL thread, and the atlas task's end runs onUiLoaded. The host's model load then
 * posts onModelLoaded back to the GL thread, and weather in the cache posts finishLaunch, whose
 * finish signal runs onLaunchFinish. Steps hop between the GL and main threads, so each late step
 * checks the disposed flag and whether the launch has already finished.
 */
package yo.app;

import app.lib.model.weather.core.WeatherSettings;
import rs.lib.mp.Log2;
import rs.lib.mp.display.Stage;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.gl.StageRenderer;
import rs.lib.mp.locale.Localization;
import rs.lib.mp.task.ManualTask;
import rs.lib.mp.task.TaskEvent;
import rs.lib.mp.thread.ThreadController;
import shared.lib.app.model.location.LocationModelHolder;
import weather.cache.CacheRecord;
import yo.app.landscape.LandscapeStageController;
import yo.app.scene.MainScreen;
import yo.host.DpiUiResourceTask;
import yo.host.HostApp;
import yo.lib.gl.stage.AppGlSurfaceView;
import yo.lib.gl.stage.CoreTexturesRepo;
import yo.lib.gl.ui.UiAssets;
import yo.lib.gl.ui.screen.wait.ProgressWaitPage;
import yo.lib.gl.ui.screen.wait.WaitScreen;
import yo.lib.mp.gl.landscape.app.LandscapeLibrary;
import yo.lib.mp.model.location.Location;
import yo.lib.mp.model.location.moment.MomentModel;

/**
 * The main screen's GL side. Once the GL surface exists it loads the density-matched UI atlas,
 * sets the GL UI theme and puts the main screen on the stage, with the wait screen over it while
 * the app launches. The launch task has three steps: the UI atlas, the host model, and the selected
 * location's weather downloaded into the cache; the wait page shows its progress and that weather,
 * and when it ends the wait screen turns transparent.
 */
public class AppGlController {
    /**
     * Sets the launch task's progress steps: 1 once the atlas is loaded, 2 once the host model is,
     * and 3 when the launch weather is in the cache.
     */
    private static final int LAUNCH_STEPS = 3;

    public final MainScreen screen;
    private final AppContext app;
    private AppGlSurfaceView glView;
    private LandscapeStageController landscapeStageController;
    private DpiUiResourceTask uiTask;
    private ManualTask launchTask;
    private ProgressWaitPage waitPage;
    private Location launchLocation;
    private MomentModel launchMoment;
    /**
     * Set by the first startGl, so the listener and the post in attach, which can both fire, start
     * the GL work only once.
     */
    private boolean glStarted;
    private boolean disposed;

    public AppGlController(AppContext app) {
        this.app = app;
        screen = new MainScreen(app);
    }

    private final EventListener<Event> onSurfaceCreated = e -> startGl();

    /**
     * Follows the GL view: the GL work starts on the GL thread once its surface is created.
     */
    public void attach(AppGlSurfaceView view) {
        glView = view;
        landscapeStageController = new LandscapeStageController(view);
        view.onSurfaceCreated.add(onSurfaceCreated);
        // The listener only sees surfaces created from now on, so a surface that already exists
        // gets the start posted to the GL thread.
        if (view.isSurfaceCreated) {
            view.getThreadController().post(this::startGl);
        }
    }

    public AppGlSurfaceView getGlView() {
        return glView;
    }

    /** The GL stage, null before the GL surface exists. */
    public Stage getView() {
        return glView == null ? null : glView.renderer.getStage();
    }

    /** The GL view's renderer, null before the GL view is attached. */
    public StageRenderer getRenderer() {
        return glView == null ? null : glView.renderer;
    }

    /** The GL stage (see {@link #getView()}). */
    public Stage getStage() {
        return getView();
    }

    public LandscapeStageController getLandscapeStageController() {
        return landscapeStageController;
    }

    /** The loading of the UI atlas, null before the GL surface exists. */
    public DpiUiResourceTask getUiTask() {
        return uiTask;
    }

    /** The launch the wait screen shows; null before the UI atlas is loaded. */
    public ManualTask getLaunchTask() {
        return launchTask;
    }

    private void startGl() {
        // A null view means dispose has run, so a start that was posted or signalled late does
        // nothing.
        if (glStarted || glView == null) return;
        glStarted = true;
        if (!ThreadController.isMainThread()) {
            // the models made below belong to the render thread from its first frame on; make it
            // known now, before that frame
            ThreadController.register(glView.getThreadController());
        }
        StageRenderer renderer = glView.renderer;
        LandscapeLibrary.getInstance().coreTexturesRepo = CoreTexturesRepo.get(renderer);
        DpiUiResourceTask task = new DpiUiResourceTask(renderer);
        uiTask = task;
        task.onFinishSignal.add((EventListener<TaskEvent>) e -> onUiLoaded(task));
        task.start();
    }

    private void onUiLoaded(DpiUiResourceTask task) {
        if (disposed) return;
        // On failure nothing further happens: no launch task is made, getLaunchTask stays null,
        // and the fragment is not told that GL is ready.
        if (!task.isSuccess()) {
            Log2.error("AppGlController: the UI atlas did not load, " + task.getError());
            return;
        }
        UiAssets.get().setRoot(task.getRoot());
        Stage stage = glView.renderer.getStage();
        // the landscape's controller sets the UI theme made from the atlas
        glView.openLandscapeHost();
        // The screen is on the stage before initialize runs, and startLaunch comes after both
        // because it uses the screen's wait screen.
        stage.addChild(screen);
        screen.initialize();
        startLaunch();
        ThreadController.main().post(() -> app.getFragment().onGlReady());
    }

    private void startLaunch() {
        ManualTask task = new ManualTask();
        task.setName("launch");
        task.setLabel(Localization.translate("Loading") + "...");
        // Starts at step 1 of 3 because the UI atlas step is already done when this runs.
        task.progress(1, LAUNCH_STEPS);
        launchTask = task;
        WaitScreen waitScreen = screen.getWaitScreen();
        waitScreen.setTask(task);
        ProgressWaitPage page = new ProgressWaitPage(waitScreen, LocationModelHolder.get());
        page.setDefaultMessage("Loading");
        waitPage = page;
        waitScreen.setPage(page);
        task.onFinishSignal.add((EventListener<TaskEvent>) e -> onLaunchFinish());
        ThreadController gl = glView.getThreadController();
        // Whatever thread the load's callback comes on, onModelLoaded runs on the GL thread, where
        // the launch task and wait page are used.
        HostApp.getInstance().requestLoad(() -> gl.post(this::onModelLoaded));
    }

    private void onModelLoaded() {
        // A load callback that arrives after dispose, or after the launch has ended, does nothing.
        if (disposed || launchTask.isFinished()) return;
        String locationId = LocationModelHolder.get().getSelectedId();
        waitPage.selectLocation(locationId);
        launchTask.progress(2, LAUNCH_STEPS);
        // The launch gets its own location and moment, both named "launch", to fetch the selected
        // location's weather; onLaunchFinish or dispose disposes them.
        launchLocation = new Location(LocationModelHolder.get(), "launch");
        launchMoment = new MomentModel(launchLocation, "launch");
        ThreadController gl = glView.getThreadController();
        // The listener is added before select and setEnabled, so the first change is not missed.
        // Each change checks the cache for the locationId read above with the "current" request. A
        // record that is missing, or neither valid nor failed, leaves the launch waiting.
        launchMoment.onChange.add((EventListener<Event>) e -> ThreadController.main().post(() -> {
            // the launch ends once the location's current weather is downloaded (or its download
            // failed), a frame after the wait page has shown it
            CacheRecord record = WeatherSettings.getCache().getRecord(LocationModelHolder.get().getRequest(locationId, "current"), false);
            if (record != null && (record.isValid() || record.getError() != null)) gl.post(this::finishLaunch);
        }));
        launchLocation.select(locationId, null);
        launchMoment.setEnabled(true);
    }

    private void finishLaunch() {
        // The moment can change many times and each change posts this again, so only the first
        // post that finds the launch unfinished ends it.
        if (disposed || launchTask.isFinished()) return;
        launchTask.progress(LAUNCH_STEPS, LAUNCH_STEPS);
        launchTask.done();
    }

    private void onLaunchFinish() {
        disposeLaunchModels();
        WaitScreen waitScreen = screen.getWaitScreen();
        waitScreen.setTransparent(true);
        waitScreen.setPage(null);
        if (waitPage != null) {
            waitPage.dispose();
            waitPage = null;
        }
    }

    private void disposeLaunchModels() {
        if (launchMoment != null) {
            launchMoment.dispose();
            launchMoment = null;
        }
        if (launchLocation != null) {
            launchLocation.dispose();
            launchLocation = null;
        }
    }

    public void dispose() {
        // The flag is set first so that callbacks still queued on either thread return early.
        disposed = true;
        disposeLaunchModels();
        if (glView != null) {
            // With glView null, a queued startGl returns at its null view check.
            glView.onSurfaceCreated.remove(onSurfaceCreated);
            glView = null;
        }
    }
}
