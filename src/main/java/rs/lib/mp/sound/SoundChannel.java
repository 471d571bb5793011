/*
 * Gates calls to a SoundPlayer behind a playing flag and a disposed flag. A new channel starts not
 * playing, so nothing sounds until setPlaying(true) is called.
 */
package rs.lib.mp.sound;

/**
 * A line of sounds played through a {@link SoundPlayer}: sounds go out only while it is playing;
 * stopping or disposing it silences what comes later.
 */
public class SoundChannel {
    private final SoundPlayer player;
    private boolean playing;
    private boolean disposed;

    public SoundChannel(SoundPlayer player) {
        this.player = player;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean value) {
        playing = value;
    }

    /** Plays the sound once (volume 0..1, pan -1..1) while the channel plays. */
    public void play(String path, float volume, float pan) {
        // After dispose the disposed flag keeps blocking, even if setPlaying(true) is called
        // again.
        if (disposed || !playing) {
            return;
        }
        // The last argument 0 asks the player for no loop.
        player.play(path, volume, pan, 0);
    }

    public void dispose() {
        disposed = true;
        playing = false;
    }
}
