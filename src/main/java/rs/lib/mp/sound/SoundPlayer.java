/*
 * Base for players that share one SoundController. Subclasses do the actual playing, enabling and
 * disposal, while the playSound overloads only forward to play, using loop 0 when none is given.
 */
package rs.lib.mp.sound;

import rs.lib.mp.thread.ThreadController;

/**
 * Plays sounds by asset path under a {@link SoundController}'s volume.
 */
public abstract class SoundPlayer {
    private final SoundController controller;

    protected SoundPlayer(SoundController controller) {
        this.controller = controller;
    }

    public SoundController getController() {
        return controller;
    }

    /** The thread the player is used on. */
    public ThreadController getThreadController() {
        // Always the main thread here; subclasses may override it, since the method is not final.
        return ThreadController.main();
    }

    public boolean isMuted() {
        // Written as not-greater-than-zero, so a negative volume or NaN also counts as muted.
        return !(controller.getVolume() > 0f);
    }

    public abstract void setEnabled(boolean value);

    /** Plays the sound at path with volume 0..1, pan -1..1, and loop count. */
    public abstract void play(String path, float volume, float pan, int loop);

    /** Plays the sound once. */
    public void playSound(String path, float volume, float pan) {
        play(path, volume, pan, 0);
    }

    public void playSound(String path, float volume, float pan, int loop) {
        play(path, volume, pan, loop);
    }

    public abstract void dispose();
}
