/*
 * Keeps a UI component sized to its stage. When added, it subscribes to the stage's resize event
 * and takes the current stage size at once; when removed, it unsubscribes.
 */
package rs.lib.mp.gl.screen;

import rs.lib.mp.ui.component.UiComponent;

/**
 * A full-stage UI screen: it takes the size of the stage it is on.
 */
public class Screen extends UiComponent {
    private final rs.lib.mp.event.EventListener<Object> onStageResize = value -> {
        // The null check covers a resize signalled while the component has no stage.
        if (getStage() != null) {
            setSize(getStage().getWidth(), getStage().getHeight());
        }
    };

    public Screen() {
    }

    @Override
    protected void doStageAdded() {
        getStage().onResize.add(onStageResize);
        setSize(getStage().getWidth(), getStage().getHeight());
        super.doStageAdded();
    }

    @Override
    protected void doStageRemoved() {
        getStage().onResize.remove(onStageResize);
        super.doStageRemoved();
    }
}
