/*
 * Makes rooms registered with the house, each with its own random wake and sleep hours drawn from
 * fixed ranges, and adds simple windows found by name. Each call draws new hours, so rooms light
 * up at different times.
 */
package yo.lib.gl.town.house;

import rs.lib.mp.FloatRange;
import rs.lib.mp.math.RandomUtil;
import yo.lib.gl.town.house.window.SimpleWindow;
import yo.lib.gl.town.house.window.Window;

/**
 * The usual rooms: a classic living room is up from about 7 to about 22-23; an attic room from
 * about 9 to after midnight; an empty room is never lit.
 */
public class RoomFactory {
    private static final FloatRange LIVING_WAKE = new FloatRange(6.5f, 8f);
    private static final FloatRange LIVING_SLEEP = new FloatRange(22f, 23.5f);
    private static final FloatRange ATTIC_WAKE = new FloatRange(8.5f, 10f);
    /**
     * Sleep times from 0 to 1.5 are below any attic wake time, so Room treats them as after
     * midnight.
     */
    private static final FloatRange ATTIC_SLEEP = new FloatRange(0f, 1.5f);
    private final House house;

    public RoomFactory(House house) {
        this.house = house;
    }

    public Room livingClassic() {
        Room room = new Room(house, Room.LIVING);
        room.wakeTime = RandomUtil.randomInRange(LIVING_WAKE);
        room.sleepTime = RandomUtil.randomInRange(LIVING_SLEEP);
        return room;
    }

    /** A living room with the one window of that name. */
    public Room livingClassic(String windowName) {
        Room room = livingClassic();
        addSimpleWindow(room, windowName);
        return room;
    }

    public Room atticClassic(String windowName) {
        Room room = new Room(house, Room.LIVING);
        room.wakeTime = RandomUtil.randomInRange(ATTIC_WAKE);
        room.sleepTime = RandomUtil.randomInRange(ATTIC_SLEEP);
        addSimpleWindow(room, windowName);
        return room;
    }

    public Room livingEmpty(String windowName) {
        // The empty type is never lit by Room.update, so this window takes the house light.
        Room room = new Room(house, Room.EMPTY);
        addSimpleWindow(room, windowName);
        return room;
    }

    public Window addSimpleWindow(Room room, String windowName) {
        SimpleWindow window = new SimpleWindow(room, windowName);
        // The window is only added to the room; House.update finds it through the room's children.
        room.addChild(window);
        return window;
    }
}
