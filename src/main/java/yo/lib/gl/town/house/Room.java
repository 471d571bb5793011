/*
 * Decides whether a room's windows are lit: update stores a result from the type, the darkness and
 * the wake-sleep window, and House reads it back through isLit. The room registers with its house
 * in the constructor.
 */
package yo.lib.gl.town.house;

import java.util.ArrayList;
import java.util.List;

/**
 * A room of a house: its windows are lit from its wake time to its sleep time (hours of the day;
 * a sleep time before the wake time falls after midnight) while it is dark outside. An empty room
 * is never lit.
 */
public class Room {
    public static final int EMPTY = 1;
    public static final int LIVING = 2;

    public final House house;
    public final int type;
    public float wakeTime = 7;
    public float sleepTime = 23;
    private final List<RoomChild> children = new ArrayList<>();
    private boolean lit;

    public Room(House house, int type) {
        this.house = house;
        this.type = type;
        house.addRoom(this);
    }

    public void addChild(RoomChild child) {
        children.add(child);
    }

    public final List<RoomChild> getChildren() {
        return children;
    }

    /** Whether the people of the room are up at that hour. */
    public boolean isAwake(float hour) {
        // Example: waking at 7 and sleeping at 23, the room is awake at 22.9 but not at 23.
        if (wakeTime <= sleepTime) return hour >= wakeTime && hour < sleepTime;
        // Across midnight: waking at 9 and sleeping at 1, the room is awake at 23 and at 0.5 but
        // asleep at 5.
        return hour >= wakeTime || hour < sleepTime;
    }

    public final boolean isLit() {
        return lit;
    }

    void update(float hour, boolean dark) {
        lit = type == LIVING && dark && isAwake(hour);
    }
}
