/*
 * Adapts an Android MotionEvent to the pointer event type. The action and first-pointer
 * coordinates are copied at construction, while per-pointer queries go to the stored native event.
 * The action is the raw getAction value, which for multi-touch also carries the pointer index
 * bits.
 */
package app.gfx;

import android.view.MotionEvent;

import rs.lib.mp.display.PointerEvent;

public final class TouchEvent extends PointerEvent {
    public TouchEvent(MotionEvent event, long timeMillis) {
        super(event.getAction(), event.getX(), event.getY(), timeMillis);
        // Each override below casts this back to MotionEvent, so the native event must stay the
        // one set here.
        setNativeEvent(event);
    }

    @Override // rs.lib.mp.display.PointerEvent
    public int findPointerIndex(int idx) {
        // Maps a pointer id to its current index, or -1 when that pointer is absent.
        return ((MotionEvent) getNativeEvent()).findPointerIndex(idx);
    }

    @Override // rs.lib.mp.display.PointerEvent
    public int getActionIndex() {
        return ((MotionEvent) getNativeEvent()).getActionIndex();
    }

    @Override // rs.lib.mp.display.PointerEvent
    public int getPointerCount() {
        return ((MotionEvent) getNativeEvent()).getPointerCount();
    }

    @Override // rs.lib.mp.display.PointerEvent
    public int getPointerId(int index) {
        return ((MotionEvent) getNativeEvent()).getPointerId(index);
    }

    @Override // rs.lib.mp.display.PointerEvent
    public float getX(int index) {
        // Takes a pointer index, not a pointer id; use findPointerIndex to convert.
        return ((MotionEvent) getNativeEvent()).getX(index);
    }

    @Override // rs.lib.mp.display.PointerEvent
    public float getY(int index) {
        return ((MotionEvent) getNativeEvent()).getY(index);
    }
}
