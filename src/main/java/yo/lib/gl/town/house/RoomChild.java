/*
 * Base for room things. The constructor looks up the thing's display object by name in the house
 * container. House calls tick and dispose, which do nothing here.
 */
package yo.lib.gl.town.house;

import rs.lib.mp.display.DisplayObject;

/** A thing of a room found in the house's display tree by name: a window, a door. */
public abstract class RoomChild {
    public final Room room;
    protected DisplayObject dob;

    protected RoomChild(Room room, String dobName) {
        this.room = room;
        // A null name or a missing container leaves dob null.
        if (dobName != null && room.house.getContainer() != null) {
            dob = room.house.getContainer().getChildByNameOrNull(dobName);
        }
    }

    /** Its display object, null when the house's art lacks it. */
    public final DisplayObject getDob() {
        return dob;
    }

    protected void tick(long delta) {
    }

    protected void dispose() {
    }
}
