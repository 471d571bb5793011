/*
 * Models one pointer event in stage coordinates, dispatched with the type "motion". The raw action
 * is stored as given, and the is... predicates classify it after masking. Position and action can
 * be changed through setters. Subclasses override getPointerIndex when an event holds several
 * pointers.
 */
package rs.lib.mp.display;

import rs.lib.mp.event.Event;

/**
 * A pointer event on the stage, in stage coordinates. The action uses the MotionEvent codes:
 * 0 down, 1 up, 2 move, 3 cancel.
 */
public class MouseEvent extends Event {
    public static final int ACTION_DOWN = 0;
    public static final int ACTION_UP = 1;
    public static final int ACTION_MOVE = 2;
    public static final int ACTION_CANCEL = 3;

    /**
     * The raw action as set, which may carry bits above the low byte.
     */
    private int action;
    private float x;
    private float y;
    private long timeMs;

    public MouseEvent(int action, float x, float y, long timeMs) {
        super("motion");
        this.action = action;
        this.x = x;
        this.y = y;
        this.timeMs = timeMs;
    }

    /** The action without the pointer index bits. */
    public final int getAction() {
        return action & 0xff;
    }

    public final void setAction(int action) {
        this.action = action;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public final void setX(float x) {
        this.x = x;
    }

    public final void setY(float y) {
        this.y = y;
    }

    public final long getTimeMs() {
        return timeMs;
    }

    /** Index of the pointer this event is about (0: the first or only one). */
    public int getPointerIndex() {
        // A base event carries a single pointer.
        return 0;
    }

    public final boolean isDown() {
        int a = getAction();
        // Besides ACTION_DOWN, code 5 also counts as a down. Masking in getAction keeps higher
        // bits from hiding either code.
        return a == ACTION_DOWN || a == 5;
    }

    public final boolean isMove() {
        return getAction() == ACTION_MOVE;
    }

    public final boolean isUp() {
        int a = getAction();
        // Besides ACTION_UP, code 6 also counts as an up, after the same masking.
        return a == ACTION_UP || a == 6;
    }

    public final boolean isCancel() {
        return getAction() == ACTION_CANCEL;
    }
}
