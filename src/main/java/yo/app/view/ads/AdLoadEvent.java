/*
 * An event named "adLoad" whose errorCode starts at -1 until a failure sets it.
 */
package yo.app.view.ads;

import rs.lib.mp.event.Event;

/**
 * The outcome of one native ad load: errorCode stays -1 when the ad loaded, otherwise it holds the
 * ad network's error code.
 */
public class AdLoadEvent extends Event {
    public int errorCode = -1;

    public AdLoadEvent() {
        super("adLoad");
    }
}
