/*
 * Carries one step of a pinch gesture from the GL view as an immutable event of type "scale". The
 * triggering touch, the focus point, the scale factor and the phase are exposed as public final
 * fields.
 */
package rs.lib.mp.display;

import rs.lib.mp.event.Event;

/**
 * A pinch gesture on the GL view. Phase: 0 while scaling, 1 at the begin, 2 at the end.
 */
public class GlScaleEvent extends Event {
    public static final int PHASE_SCALE = 0;
    public static final int PHASE_BEGIN = 1;
    public static final int PHASE_END = 2;

    /**
     * The touch event this gesture step came from.
     */
    public final PointerEvent event;
    public final float focusX;
    public final float focusY;
    public final float scaleFactor;
    public final int phase;

    public GlScaleEvent(PointerEvent event, float focusX, float focusY, float scaleFactor, int phase) {
        super("scale");
        this.event = event;
        this.focusX = focusX;
        this.focusY = focusY;
        this.scaleFactor = scaleFactor;
        this.phase = phase;
    }
}
