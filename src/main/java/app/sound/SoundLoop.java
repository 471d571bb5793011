package app.sound;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.IOException;

import rs.lib.mp.ContextHolder;
import rs.lib.mp.Log2;

/**
 * A sound asset played over and over (rain, wind...) beside the short sounds of a SoundManager:
 * it sounds while it is active, playing and the manager is enabled and not muted. A missing asset
 * leaves it silent.
 */
public final class SoundLoop {
    private final SoundManager manager;
    private final String path;
    /** The channel it stands for; kept for the callers that group loops by channel. */
    public int channel;
    private float volume = 1f;
    private float pan;
    private boolean play;
    private boolean active;
    private boolean disposed;
    private MediaPlayer player;

    public SoundLoop(SoundManager manager, String path) {
        this.manager = manager;
        this.path = path;
    }

    public void setVolume(float value) {
        volume = value;
        applyVolume();
    }

    public void setPan(float value) {
        pan = value;
        applyVolume();
    }

    public void setPlay(boolean value) {
        play = value;
        update();
    }

    public void setActive(boolean value) {
        active = value;
        update();
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    private void update() {
        boolean sounds = !disposed && play && active && manager.isEnabled() && !manager.isMuted();
        if (sounds) {
            if (player == null) {
                player = open();
                if (player == null) {
                    return;
                }
            }
            applyVolume();
            if (!player.isPlaying()) {
                player.start();
            }
        } else if (player != null && player.isPlaying()) {
            player.pause();
        }
    }

    private MediaPlayer open() {
        String fullPath = manager.getController().getAssetsPath() + "/" + path;
        try (AssetFileDescriptor fd = ContextHolder.getContext().getAssets().openFd(fullPath)) {
            MediaPlayer p = new MediaPlayer();
            p.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            p.setLooping(true);
            p.prepare();
            return p;
        } catch (IOException | RuntimeException e) {
            Log2.warn("SoundLoop, can't open " + fullPath + ", " + e.getMessage());
            return null;
        }
    }

    private void applyVolume() {
        if (player == null) {
            return;
        }
        float left = volume * Math.min(1f, 1f - pan);
        float right = volume * Math.min(1f, 1f + pan);
        player.setVolume(left, right);
    }

    public void dispose() {
        disposed = true;
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
