package yo.lib.gl.ui.screen.wait;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;

/**
 * The screen shown over the landscape while the app launches; it turns transparent once the
 * landscape beneath is ready, and tells {@link #onTransparentChange} of each change.
 */
public class WaitScreen {
    public final Signal<Event> onTransparentChange = new Signal<>();
    private boolean transparent;

    public boolean isTransparent() {
        return transparent;
    }

    public void setTransparent(boolean value) {
        if (transparent == value) return;
        transparent = value;
        onTransparentChange.dispatch(null);
    }
}
