/*
 * Holds one looping StreamPlayer and turns its own play and active flags into player calls. The
 * player is enabled only while the loop is active and the manager is enabled, and play is passed
 * on as a play request. Once disposed, the player is released and every setter does nothing.
 */
package app.sound;

import app.sound2.StreamPlayer;

/**
 * A sound asset played over and over (rain, wind...) beside the short sounds of a SoundManager,
 * through a looping {@link StreamPlayer} on the manager's sound controller: it sounds while it is
 * active, playing and the manager is enabled and not muted. A missing asset leaves it silent.
 */
public final class SoundLoop {
    private final SoundManager manager;
    private final StreamPlayer player;
    /** The channel it stands for; kept for the callers that group loops by channel. */
    public int channel;
    private boolean play;
    private boolean active;
    private boolean disposed;

    public SoundLoop(SoundManager manager, String path) {
        this.manager = manager;
        player = new StreamPlayer(manager.getController(), path);
        player.setLooping(true);
    }

    public void setVolume(float value) {
        if (!disposed) player.setVolume(value);
    }

    public void setPan(float value) {
        if (!disposed) player.setPan(value);
    }

    public void setPlay(boolean value) {
        play = value;
        update();
    }

    public void setActive(boolean value) {
        active = value;
        update();
    }

    private void update() {
        if (disposed) {
            return;
        }
        // The manager's state is read only here, so a change to it takes effect on the next
        // setPlay or setActive.
        player.setEnabled(active && manager.isEnabled());
        player.setPlayRequested(play);
    }

    public void dispose() {
        // Repeated dispose calls release the player once.
        if (!disposed) {
            disposed = true;
            player.release();
        }
    }
}
