/*
 * Extends MouseEvent with access to every pointer of a multi-touch event. Subclasses answer the
 * per-pointer queries, typically from the platform event kept in nativeEvent. The inherited x, y
 * and action describe the event as a whole, while getX(index) and getY(index) read a single
 * pointer.
 */
package rs.lib.mp.display;

/**
 * A pointer event that wraps a platform event with several pointers (the GL view's touch event).
 */
public abstract class PointerEvent extends MouseEvent {
    private Object nativeEvent;

    public PointerEvent(int action, float x, float y, long timeMs) {
        super(action, x, y, timeMs);
    }

    public final Object getNativeEvent() {
        return nativeEvent;
    }

    public final void setNativeEvent(Object nativeEvent) {
        this.nativeEvent = nativeEvent;
    }

    /**
     * Maps a pointer id to its index within this event.
     */
    public abstract int findPointerIndex(int pointerId);

    @Override
    public int getPointerIndex() {
        // The index of the pointer the action concerns, rather than the base class's constant 0.
        return getActionIndex();
    }

    public abstract int getActionIndex();

    public abstract int getPointerCount();

    public abstract int getPointerId(int index);

    public abstract float getX(int index);

    public abstract float getY(int index);
}
