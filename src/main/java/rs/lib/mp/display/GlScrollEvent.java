/*
 * Carries one step of a scroll gesture from the GL view as an immutable event of type "scroll".
 * Listeners read its public final fields directly.
 */
package rs.lib.mp.display;

import rs.lib.mp.event.Event;

/**
 * A scroll gesture on the GL view: the touch that drives it, the first and the current event,
 * and the distance scrolled since the last one.
 */
public class GlScrollEvent extends Event {
    public final PointerEvent event;
    public final PointerEvent e1;
    public final PointerEvent e2;
    public final float dx;
    public final float dy;

    public GlScrollEvent(PointerEvent event, PointerEvent e1, PointerEvent e2, float dx, float dy) {
        super("scroll");
        this.event = event;
        this.e1 = e1;
        this.e2 = e2;
        this.dx = dx;
        this.dy = dy;
    }
}
