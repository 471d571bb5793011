/*
 * An event of type "landscapeChange". Both public fields start null, and the sender fills them
 * before dispatching it.
 */
package yo.lib.gl.stage;

import rs.lib.mp.event.Event;
import yo.lib.gl.stage.landscape.Landscape;

/**
 * The landscape host switched from oldLandscape to newLandscape.
 */
public class LandscapeChangeEvent extends Event {
    public Landscape oldLandscape;
    public Landscape newLandscape;

    public LandscapeChangeEvent() {
        super("landscapeChange");
    }
}
