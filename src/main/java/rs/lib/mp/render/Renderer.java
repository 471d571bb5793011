/*
 * Holds the state that a renderer's subclasses and callers share across threads: the thread
 * controller, the queues of work before and after a frame, GL limits and a disposed flag. post
 * sends work to the controller once one is set and into the before-frame queue until then.
 * Subclasses supply the stage and the default state.
 */
package rs.lib.mp.render;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import rs.lib.mp.display.DefaultState;
import rs.lib.mp.display.Rectangle;
import rs.lib.mp.display.Stage;
import rs.lib.mp.event.EventDispatcher;
import lib.android.thread.GLThreadController;

/**
 * Base of a renderer that draws a stage on its own thread: its thread controller, the work queued
 * before and after each frame, GL limits and the disposed flag.
 */
public abstract class Renderer {
    /**
     * Public, and used in getThreadController's error text.
     */
    public String name;

    /** When set, GL display objects clip to it instead of their own clip rectangle. */
    public Rectangle stageRoot;
    /** When set, an affine matrix (6 floats) applied before every world transform. */
    public float[] matrixCache;

    /**
     * A public dispatcher; nothing in this class dispatches it.
     */
    public final EventDispatcher<Object> pauseEvent = new EventDispatcher<>();
    private final EventDispatcher<Object> afterFrameEvent = new EventDispatcher<>();
    /**
     * post guards it with the list's own monitor, so any code that reads or drains it must lock
     * the same list.
     */
    private final List<Function0<Unit>> beforeFrameQueue = new ArrayList<>();
    private final List<Function0<Unit>> afterFrameQueue = new ArrayList<>();
    /**
     * Null until setThreadController; post and getThreadController branch on it.
     */
    private GLThreadController threadController;
    /**
     * Only stored and read here.
     */
    private boolean threadControllerOwner;
    private int maxAnisotropy;
    /**
     * 2048 until a caller stores the real limit.
     */
    private int maxTextureSize = 2048;
    /**
     * Only stored and read here; nothing in this class checks it.
     */
    private boolean disposed;

    public Renderer(String name) {
        this.name = name;
    }

    public abstract Stage getStage();

    public abstract DefaultState getDefaultState();

    /**
     * False unless a subclass overrides it.
     */
    public boolean isContinuous() {
        return false;
    }

    public GLThreadController getThreadController() {
        // Throws instead of returning null, so callers unsure of setup should check
        // hasThreadController first.
        GLThreadController controller = threadController;
        if (controller == null) {
            throw new IllegalStateException("Renderer " + name + " has no thread controller yet");
        }
        return controller;
    }

    public final boolean hasThreadController() {
        return threadController != null;
    }

    public void setThreadController(GLThreadController threadController) {
        this.threadController = threadController;
    }

    public final boolean isThreadControllerOwner() {
        return threadControllerOwner;
    }

    public final void setThreadControllerOwner(boolean value) {
        threadControllerOwner = value;
    }

    public final List<Function0<Unit>> getBeforeFrameQueue() {
        return beforeFrameQueue;
    }

    public final List<Function0<Unit>> getAfterFrameQueue() {
        return afterFrameQueue;
    }

    public final EventDispatcher<Object> getAfterFrameEvent() {
        return afterFrameEvent;
    }

    public final float getMaxAnisotropy() {
        // Stored as an int and widened to float on read.
        return maxAnisotropy;
    }

    public final void setMaxAnisotropy(int value) {
        maxAnisotropy = value;
    }

    public final int getMaxTextureSize() {
        return maxTextureSize;
    }

    public final void setMaxTextureSize(int value) {
        maxTextureSize = value;
    }

    public final boolean isDisposed() {
        return disposed;
    }

    public final void setDisposed(boolean value) {
        disposed = value;
    }

    /** Runs f on the renderer thread: through its controller, else before the next frame. */
    public final void post(Function0<Unit> f) {
        GLThreadController controller = threadController;
        if (controller != null) {
            // The method reference adapts the Function0 to a Runnable, so f runs when the
            // controller runs the post.
            controller.post((Runnable) f::invoke);
        } else {
            // Synchronized so that posts from several threads at once can't corrupt the list.
            synchronized (beforeFrameQueue) {
                beforeFrameQueue.add(f);
            }
        }
    }
}
