/*
 * Window kind that adds nothing to Window; it passes the room and display-object name straight up.
 */
package yo.lib.gl.town.house.window;

import yo.lib.gl.town.house.Room;

/** A plain window, one display object of the house's art. */
public class SimpleWindow extends Window {
    public SimpleWindow(Room room, String dobName) {
        super(room, dobName);
    }
}
