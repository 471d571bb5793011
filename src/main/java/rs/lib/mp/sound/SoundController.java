/*
 * Holds a volume that starts at 1 and an assets path fixed at construction; only a real change of
 * volume is announced to listeners.
 */
package rs.lib.mp.sound;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventDispatcher;

/**
 * The app-wide sound setting that players follow: the volume (0 mutes) and the assets folder
 * their sound paths are relative to. Listeners of onChange hear every change.
 */
public class SoundController {
    public final EventDispatcher<Event> onChange = new EventDispatcher<>();
    private float volume = 1f;
    private String assetsPath;

    public SoundController(String assetsPath) {
        this.assetsPath = assetsPath;
    }

    public float getVolume() {
        return volume;
    }

    public void setVolume(float value) {
        // Equal values return before dispatch, so listeners never get an event for a no-op set;
        // setVolume(1f) on a new controller sends nothing.
        if (volume == value) {
            return;
        }
        volume = value;
        onChange.dispatch(new Event(Event.CHANGE));
    }

    public String getAssetsPath() {
        return assetsPath;
    }
}
