/*
 * Recognises taps by watching a target's motion events. A down arms the listener and records its
 * position, a move farther than SLOP on either axis disarms it, and an up while still armed
 * consumes the event and calls the callback. Any other event kind disarms. attach replaces any
 * earlier target; detach and dispose remove the listener and clear the armed state.
 */
package rs.lib.ui.gesture;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.MouseEvent;
import rs.lib.mp.event.EventListener;

/**
 * Tells of taps on a display object: a finger down and up again close by (a drag is no tap).
 */
public final class TapListener {
    public interface Callback {
        void handle(MouseEvent e);
    }

    /** How far (px) the finger may move between down and up. */
    private static final float SLOP = 20f;

    private DisplayObject target;
    private Callback callback;
    private boolean down;
    private float downX;
    private float downY;

    private final EventListener<MouseEvent> onMotion = e -> {
        if (e == null) {
            return;
        }
        if (e.isDown()) {
            down = true;
            downX = e.getX();
            downY = e.getY();
            // The down is consumed even if the gesture later turns into a drag.
            e.consumed = true;
        } else if (e.isMove()) {
            // SLOP is checked per axis, so a move of 15 px in x and 15 px in y still counts as a
            // tap.
            if (down && (Math.abs(e.getX() - downX) > SLOP || Math.abs(e.getY() - downY) > SLOP)) {
                down = false;
            }
        } else if (e.isUp()) {
            if (down) {
                down = false;
                e.consumed = true;
                // down can only become true while the listener is registered by attach, so
                // callback is the one given there.
                callback.handle(e);
            }
        } else {
            down = false;
        }
    };

    public void attach(DisplayObject target, Callback callback) {
        // Detaching first keeps one listener from being registered on two targets.
        detach();
        this.target = target;
        this.callback = callback;
        target.onMotion.add(onMotion);
    }

    public void detach() {
        if (target != null) {
            target.onMotion.remove(onMotion);
            target = null;
        }
        down = false;
    }

    public void dispose() {
        detach();
    }
}
