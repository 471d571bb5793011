/*
 * A room child that can carry a ClassicWindowBox; the box field is package-visible, so only this
 * package sets it, and getBox returns null until then.
 */
package yo.lib.gl.town.house.window;

import yo.lib.gl.town.house.Room;
import yo.lib.gl.town.house.RoomChild;

/** A window of a room: its display object shows the room's light. */
public class Window extends RoomChild {
    ClassicWindowBox box;

    public Window(Room room, String dobName) {
        super(room, dobName);
    }

    public final ClassicWindowBox getBox() {
        return box;
    }
}
