/*
 * Base key event whose action, key code and timestamp are fixed at construction under the event
 * type "RsKeyEvent". Subclasses supply the repeat count.
 */
package app.gfx;

import rs.lib.mp.event.Event;

public abstract class KeyEventBase extends Event {
    private final int action;
    private final int keyCode;
    private final long timeMillis;

    public KeyEventBase(int action, int keyCode, long timeMillis) {
        super("RsKeyEvent");
        this.action = action;
        this.keyCode = keyCode;
        this.timeMillis = timeMillis;
    }

    public final int getAction() {
        return this.action;
    }

    public final int getKeyCode() {
        return this.keyCode;
    }

    public abstract int getRepeatCount();
}
