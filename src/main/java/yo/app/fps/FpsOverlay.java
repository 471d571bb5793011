/*
 * Shows a debug text overlay of frame rate, draw and quad counts and memory figures over the GL
 * view of a host fragment. start() binds the text view, subscribes to option changes and calls
 * syncRenderer, which attaches statsListener to the renderer's frame event only while the debug
 * FPS setting is on and posts the matching visibility. On each frame statsListener copies renderer
 * counters into the fps, drawCount and quadCount fields and posts updateTextTask, which formats
 * them on the main thread's handler. dispose() sets the disposed flag and detaches both listeners.
 */
package yo.app.fps;

import android.view.View;
import android.widget.TextView;


import kotlin.Unit;

import rs.lib.android.bitmap.ByteBufferUtil;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

import yo.activity.HostFragment;
import yo.app.R;
import yo.host.settings.debug.DebugSettings;
import yo.lib.gl.stage.YoGLSurfaceView;
import yo.lib.model.repository.Options;
import rs.lib.mp.thread.ThreadController;

public class FpsOverlay {
    private HostFragment myActivity;
    private boolean disposed;
    private TextView fpsTextView;

    /**
     * Runs on every options change to re-check the FPS setting, moving the work to the main thread
     * through ThreadController before syncRenderer runs.
     */
    private EventListener optionsListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event e) {
            ThreadController.main().post(() -> onOptionsChanged());
        }

        private Unit refreshIfVisible() {
            // A change posted before dispose() can still arrive afterwards; this flag stops it
            // from re-attaching statsListener.
            if (FpsOverlay.this.disposed) return null;
            FpsOverlay.this.syncRenderer();
            return null;
        }

        public Unit onOptionsChanged() {
            refreshIfVisible();
            return null;
        }
    };

    private EventListener statsListener = new EventListener() {
        @Override
        public void onEvent(Object e) {
            // The three counters are copied into fields here, and updateTextTask later reads those
            // fields rather than querying them again.
            YoGLSurfaceView view = FpsOverlay.this.myActivity.getController().getGlViewHolder().glView;
            fps = view.renderer.getFps();
            drawCount = view.renderer.getDrawCallCount();
            quadCount = view.renderer.getBatchSize();
            // Posting is skipped until start() has found the text view.
            if (fpsTextView != null) {
                ThreadController.main().getHandler().post(updateTextTask);
            }
        }
    };
    Runnable updateTextTask = new Runnable() {
        @Override
        public void run() {
            // The task can run after the fragment's controller or GL holder is gone, so each link
            // is checked before use.
            if (myActivity == null || myActivity.getController() == null || myActivity.getController().getGlViewHolder() == null) {
                return;
            }
            YoGLSurfaceView view = myActivity.getController().getGlViewHolder().glView;
            if (view.renderer == null) {
                return;
            }
            // One builder and one char array are reused for every frame, so the text is not built
            // as a new String each time.
            textBuilder.setLength(0);
            textBuilder.append("FPS: ");
            textBuilder.append(fps);
            textBuilder.append("\n");
            textBuilder.append("Draw count: ");
            textBuilder.append(drawCount);
            textBuilder.append("\n");
            textBuilder.append("Quad count: ");
            textBuilder.append(quadCount);
            textBuilder.append("\n");
            long mb = 1048576L;
            double heap = (double) Runtime.getRuntime().totalMemory() / mb;
            double free = (double) Runtime.getRuntime().freeMemory() / mb;
            double max = (double) Runtime.getRuntime().maxMemory() / mb;
            textBuilder.append("Memory: ");
            // Used heap is total minus free, cut to two decimals: with 52.3456 MB total and 10.1
            // MB free, 42.2456 * 100 floors to 4224, shown as 42.24.
            textBuilder.append(Math.floor((heap - free) * 100) / 100);
            textBuilder.append("/");
            textBuilder.append(Math.floor(max * 100) / 100);
            textBuilder.append(" MB");
            textBuilder.append("\n");

            textBuilder.append("Native: ");
            textBuilder.append(ByteBufferUtil.getUsedMemory() / mb);
            textBuilder.append(" MB");
            textBuilder.append("\n");

            textBuilder.append("App Texture Manager: ");
            textBuilder.append(view.renderer.getUsedMemoryMb() + "");
            textBuilder.append(" MB");
            textBuilder.append("\n");

            textBuilder.append("Total: ");
            textBuilder.append(Math.floor((double) view.renderer.getUsedMemoryMb() + ByteBufferUtil.getUsedMemory() / mb + Math.floor(Runtime.getRuntime().totalMemory() / 1048576)) * 100 / 100);
            textBuilder.append(" MB");

            // The char array only grows: it starts at 128 chars and is replaced when the text is
            // longer, and setText is given the real text length.
            if (textChars.length < textBuilder.length()) {
                textChars = new char[textBuilder.length()];
            }
            textBuilder.getChars(0, textBuilder.length(), textChars, 0);
            if (fpsTextView != null) {
                fpsTextView.setText(textChars, 0, textBuilder.length());
            }
        }
    };

    /**
     * Written by statsListener and read by updateTextTask; they hold the latest frame's figures.
     */
    private int fps = 0;
    private int drawCount = 0;
    private int quadCount = 0;
    private StringBuilder textBuilder = new StringBuilder();
    private char[] textChars = new char[128];


    public FpsOverlay(HostFragment activity) {
        myActivity = activity;
    }

    /**
     * Uses fpsTextView, so it is only valid after start() has set it.
     */
    private void setVisible(boolean value) {
        fpsTextView.setVisibility(value ? View.VISIBLE : View.INVISIBLE);
    }

    public void dispose() {
        // Set first so an options callback already queued on the main thread does nothing.
        this.disposed = true;
        Options.getRead().onChange.removeListener(this.optionsListener);
        // When the controller or GL holder is already gone, only the options listener is removed.
        if (myActivity.getController() == null || myActivity.getController().getGlViewHolder() == null) {
            return;
        }
        YoGLSurfaceView view = myActivity.getController().getGlViewHolder().glView;
        if (view.renderer != null && view.renderer.frameEvent.has(statsListener)) {
            view.renderer.frameEvent.remove(statsListener);
        }
    }

    public void start() {
        View _rootView = myActivity.getView();
        fpsTextView = (TextView)_rootView.findViewById(R.id.fpsTextView);
        // The listener is added after fpsTextView is set because its path ends in setVisible,
        // which uses the view.
        Options.getRead().onChange.addListener(optionsListener);
        syncRenderer();
    }

    private void syncRenderer() {
        YoGLSurfaceView view = myActivity.getController().getGlViewHolder().glView;
        boolean visible = DebugSettings.isFpsVisible();
        // Comparing the setting with current membership adds the listener only when missing and
        // removes it only when present, so repeated calls never register it twice; with no
        // renderer, only visibility is updated.
        if (view.renderer != null && visible != view.renderer.frameEvent.has(statsListener)) {
            if (visible) {
                view.renderer.frameEvent.add(statsListener);
            } else {
                view.renderer.frameEvent.remove(statsListener);
            }
        }
        // Visibility is always applied through the main thread's handler, whichever thread called
        // syncRenderer.
        ThreadController.main().getHandler().post(() -> setVisible(visible));
    }
}
