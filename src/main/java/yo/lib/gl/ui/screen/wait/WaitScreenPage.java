/*
 * Base for wait-screen pages: tracks whether the page is on the stage and gives subclasses hooks
 * for attach, detach and task changes; task changes reach the page only while it is attached.
 */
package yo.lib.gl.ui.screen.wait;

import rs.lib.mp.task.Task;
import rs.lib.mp.ui.component.UiComponent;

/**
 * A page of the wait screen. It is attached while it is on the stage; the screen tells an
 * attached page when its task changes.
 */
public abstract class WaitScreenPage extends UiComponent {
    protected final WaitScreen screen;
    private boolean attached;

    public WaitScreenPage(WaitScreen screen) {
        this.screen = screen;
    }

    public final boolean isAttached() {
        return attached;
    }

    @Override
    protected void doStageAdded() {
        super.doStageAdded();
        // Set before doAttach, so the hook already sees isAttached as true.
        attached = true;
        doAttach();
    }

    @Override
    protected void doStageRemoved() {
        // Cleared before doDetach, so from here on task changes are dropped.
        attached = false;
        doDetach();
        super.doStageRemoved();
    }

    /**
     * Package-private, and in this code only WaitScreen calls it; a change made while detached is
     * lost, not queued.
     */
    final void taskChanged(Task newTask, Task oldTask) {
        if (attached) {
            doTaskChange(newTask, oldTask);
        }
    }

    protected void doAttach() {
    }

    protected void doDetach() {
    }

    protected void doTaskChange(Task newTask, Task oldTask) {
    }
}
