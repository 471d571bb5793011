package yo.app;

import rs.lib.mp.Log2;
import rs.lib.mp.display.Stage;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.gl.StageRenderer;
import rs.lib.mp.task.TaskEvent;
import rs.lib.mp.ui.core.UiManager;
import yo.host.DpiUiResourceTask;
import yo.lib.gl.stage.AppGlSurfaceView;
import yo.lib.gl.ui.UiAssets;
import yo.lib.gl.ui.app.SimpleTheme;
import yo.lib.gl.ui.screen.wait.WaitScreen;

/**
 * The main screen's GL side as its app object sees it: once the GL surface exists it loads the
 * density-matched UI atlas and sets the GL UI theme; the screen, with the wait screen shown over
 * the landscape during launch.
 */
public class AppGlController {
    public final Screen screen = new Screen();
    private AppGlSurfaceView glView;
    private DpiUiResourceTask uiTask;
    private boolean glStarted;

    public static class Screen {
        private final WaitScreen waitScreen = new WaitScreen();

        public WaitScreen getWaitScreen() {
            return waitScreen;
        }
    }

    private final EventListener<Event> onSurfaceCreated = e -> startGl();

    /**
     * Follows the GL view: the GL work starts on the GL thread once its surface is created.
     */
    public void attach(AppGlSurfaceView view) {
        glView = view;
        view.onSurfaceCreated.add(onSurfaceCreated);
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

    /** The loading of the UI atlas, null before the GL surface exists. */
    public DpiUiResourceTask getUiTask() {
        return uiTask;
    }

    private void startGl() {
        if (glStarted || glView == null) return;
        glStarted = true;
        StageRenderer renderer = glView.renderer;
        DpiUiResourceTask task = new DpiUiResourceTask(renderer);
        uiTask = task;
        task.onFinishSignal.add((EventListener<TaskEvent>) e -> onUiLoaded(task));
        task.start();
    }

    private void onUiLoaded(DpiUiResourceTask task) {
        if (glView == null) return;
        if (!task.isSuccess()) {
            Log2.error("AppGlController: the UI atlas did not load, " + task.getError());
            return;
        }
        UiAssets.get().setRoot(task.getRoot());
        UiManager uiManager = glView.renderer.getStage().getUiManager();
        uiManager.setTheme(new SimpleTheme(uiManager));
    }

    public void dispose() {
        if (glView != null) {
            glView.onSurfaceCreated.remove(onSurfaceCreated);
            glView = null;
        }
    }
}
