/*
 * Owns a house's rooms and restyles the house art. update asks each room whether it is lit for the
 * local hour and the darkness. It fills the lit rooms' window objects with the flat window colour
 * and colours every other child of the container with the landscape light at the part's light
 * distance. tick and dispose are passed to every room child, and rooms register themselves through
 * addRoom when they are made.
 */
package yo.lib.gl.town.house;

import java.util.ArrayList;
import java.util.List;

import app.weather.thunder.LandscapeContext;
import rs.lib.mp.display.DisplayContainer;
import rs.lib.mp.display.DisplayObject;
import yo.lib.gl.town.house.window.Window;

/**
 * The rooms of a house part, over the house's display tree. Every room's windows light up while
 * it is dark and the room is awake; the rest of the house takes the landscape light at the
 * part's distance.
 */
public class House {
    public final SimpleHousePart part;
    private final RoomFactory roomFactory;
    private final List<Room> rooms = new ArrayList<>();
    /** Warm window light, flat. */
    public static final int WINDOW_LIGHT = 0xffe38a;

    public House(SimpleHousePart part) {
        this.part = part;
        roomFactory = new RoomFactory(this);
    }

    public final RoomFactory getRoomFactory() {
        return roomFactory;
    }

    public final List<Room> getRooms() {
        return rooms;
    }

    final void addRoom(Room room) {
        rooms.add(room);
    }

    public final DisplayContainer getContainer() {
        return (DisplayContainer) part.dob;
    }

    public final LandscapeContext getContext() {
        return part.getContext();
    }

    /** Mean solar time of the landscape's place, in hours 0..24. */
    public final float getLocalHour() {
        LandscapeContext context = part.getContext();
        // The millisecond time in hours plus one hour per 15 degrees of longitude: 6:00 at
        // longitude 30 gives 8.
        double hours = context.getTimeMs() / 3600000.0 + context.getEarthPosition().longitude / 15.0;
        hours %= 24;
        // Java's % keeps the sign, so -2 becomes 22 here.
        if (hours < 0) hours += 24;
        return (float) hours;
    }

    /** Lights the windows of the awake rooms when dark, and the house by the landscape light. */
    public void update() {
        LandscapeContext context = part.getContext();
        float hour = getLocalHour();
        boolean dark = context.light.isNight();
        // Collected first, so the colour pass below can tell lit windows from the rest of the
        // tree.
        List<DisplayObject> litWindows = new ArrayList<>();
        for (Room room : rooms) {
            room.update(hour, dark);
            if (!room.isLit()) continue;
            for (RoomChild child : room.getChildren()) {
                if (child instanceof Window && child.getDob() != null) litWindows.add(child.getDob());
            }
        }
        DisplayContainer container = getContainer();
        // Rooms are still updated when there is no container; only the colouring is skipped.
        if (container == null) return;
        // Only the container's direct children are coloured.
        for (DisplayObject child : container.getChildren()) {
            float[] ct = child.requestColorTransform();
            if (litWindows.contains(child)) {
                rs.lib.mp.color.ColorUtils.fill(ct, WINDOW_LIGHT);
            } else {
                LandscapeContext.applyColorTransform(context, ct, part.getDistanceForLight(), "ground");
            }
            // Every child's transform is rewritten and applied on each update.
            child.applyColorTransform();
        }
    }

    public void tick(long delta) {
        for (Room room : rooms) {
            for (RoomChild child : room.getChildren()) {
                child.tick(delta);
            }
        }
    }

    public void dispose() {
        for (Room room : rooms) {
            for (RoomChild child : room.getChildren()) {
                child.dispose();
            }
        }
        // Children are disposed before the room list is emptied.
        rooms.clear();
    }
}
