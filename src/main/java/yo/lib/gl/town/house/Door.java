/*
 * Tracks a door's open state and drives its DoorController. Opening starts the swing and plays the
 * open sound at once, while closing only starts the swing back. The close sound plays on the tick
 * when the controller reaches its target while the door is closed. Sounds are panned by the
 * entrance point's position across the view.
 */
package yo.lib.gl.town.house;

import app.sound.SoundManager;
import rs.lib.mp.display.Point;

/**
 * The entrance of a house (the "door" of its art), in one of its rooms. People go in and out at
 * its enterScreenPoint; it swings open with its open sound and shuts with its close sound.
 */
public class Door extends RoomChild {
    public String openSoundName;
    public String closeSoundName;
    public Point enterScreenPoint;
    private final DoorController controller = new DoorController(this);
    private boolean open;

    public Door(Room room) {
        super(room, "door");
    }

    public final DoorController getController() {
        return controller;
    }

    public final boolean isOpen() {
        return open;
    }

    public void open() {
        if (open) return;
        open = true;
        controller.open();
        playSound(openSoundName);
    }

    public void close() {
        if (!open) return;
        open = false;
        controller.close();
    }

    @Override
    protected void tick(long delta) {
        if (controller.tick(delta) && !open) {
            // Reaching the target while closed means the door has just shut.
            playSound(closeSoundName);
        }
    }

    private void playSound(String name) {
        Object manager = room.house.getContext().soundManager;
        // No sound plays without a name or a sound manager.
        if (name == null || !(manager instanceof SoundManager)) return;
        float pan = 0;
        int width = room.house.part.getView().getWidth();
        if (enterScreenPoint != null && width > 0) {
            // Example: x 300 in a view 400 wide gives 300 / 400 * 2 - 1 = 0.5, to the right.
            pan = Math.max(-1f, Math.min(1f, enterScreenPoint.x / width * 2 - 1));
        }
        ((SoundManager) manager).play(name, 1f, pan, 0);
    }
}
