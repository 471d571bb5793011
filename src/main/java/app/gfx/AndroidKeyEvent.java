/*
 * Wraps an Android KeyEvent, passing its action and key code to the base event and reading the
 * repeat count from the wrapped event on each call.
 */
package app.gfx;

import android.view.KeyEvent;

public final class AndroidKeyEvent extends KeyEventBase {
    private final KeyEvent event;

    public AndroidKeyEvent(KeyEvent event, long timeMillis) {
        super(event.getAction(), event.getKeyCode(), timeMillis);
        this.event = event;
    }

    @Override
    public int getRepeatCount() {
        return this.event.getRepeatCount();
    }
}
