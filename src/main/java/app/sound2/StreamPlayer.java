/*
 * Streams one asset file through an Android MediaPlayer, with volume, pan and on/off control tied
 * to a shared SoundController. Loading is lazy: the first play request opens the asset and
 * prepares it asynchronously. Playback runs only while play is requested, the player is prepared
 * and enabled, and the controller volume is above zero; applyPlayState recomputes this after each
 * change, after preparation and on each controller change event. Gains are computed at once but
 * sent to the player only once it is prepared. release leaves the player null, so it must be the
 * last call.
 */
package app.sound2;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaPlayer;

import java.io.IOException;

import rs.lib.mp.Log2;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.sound.SoundController;
import rs.lib.mp.text.PathUtils;
import rs.lib.mp.ContextHolder;

public class StreamPlayer {
    private boolean enabled = true;
    private SoundController manager;
    private EventListener managerListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            // After release the manager is null, so a late event is ignored.
            if (StreamPlayer.this.manager == null) {
                return;
            }
            StreamPlayer.this.applyPlayState();
            StreamPlayer.this.applyVolume();
        }
    };
    private MediaPlayer player;
    private MediaPlayer.OnErrorListener errorListener = (mp, what, extra) -> {
        Log2.log("MediaPlayer error, what=" + what + ", extra=" + extra);
        // Returning false tells MediaPlayer the error was not handled here.
        return false;
    };
    /**
     * Set only by preparedListener; gates every call that needs a prepared player.
     */
    private boolean prepared = false;
    /**
     * Set before the attempt, so load runs at most once per player.
     */
    private boolean loadRequested = false;
    private float volume = 1.0f;
    private float pan = 0f;
    private float leftVolume = 0.5f;
    private float rightVolume = 0.5f;
    private boolean playRequested = false;
    private boolean playing = false;
    private String sourcePath = null;
    MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            StreamPlayer.this.prepared = true;
            // Volume is applied before play state so the stream starts at the stored gains.
            StreamPlayer.this.applyVolume();
            StreamPlayer.this.applyPlayState();
        }
    };

    public StreamPlayer(SoundController manager, String path) {
        this.manager = manager;
        manager.onChange.add(this.managerListener);
        String str = path;
        if (PathUtils.getExtension(str) == null) {
            str = path + ".mp3";
        }
        this.sourcePath = str;
        this.player = new MediaPlayer();
        this.player.setAudioStreamType(3);
        this.player.setOnErrorListener(this.errorListener);
        applyVolume();
    }

    private void setPlaybackState(boolean playFlag) {
        if (playFlag == this.playing) {
            return;
        }
        this.playing = playFlag;
        if (!playFlag) {
            // Pause is only called on a prepared player, and a failure is logged, not rethrown.
            if (this.prepared) {
                try {
                    this.player.pause();
                } catch (IllegalStateException e) {
                    Log2.logDetails("RsMediaPlayer.pause(), IllegalStateException", Log2.getStackTrace());
                }
            }
            return;
        }
        if (!this.prepared) {
            return;
        }
        try {
            this.player.start();
        } catch (IllegalStateException e) {
            Log2.logDetails("RsMediaPlayer.playSound(), IllegalStateException", Log2.getStackTrace());
        }
    }

    private void applyVolume() {
        // Example: pan -1, volume 0.5 and controller volume 1 give left 1 and right 0, while pan 0
        // gives 0.5 on both sides.
        this.leftVolume = (Math.max(0.0f, ((1.0f - this.pan) / ((float) 2)) * this.volume) * ((float) 2)) * this.manager.getVolume();
        this.rightVolume = (Math.max(0.0f, ((this.pan + 1.0f) / ((float) 2)) * this.volume) * ((float) 2)) * this.manager.getVolume();
        // An unprepared player only stores the gains; onPrepared applies them.
        if (!this.prepared) {
            return;
        }
        try {
            this.player.setVolume(this.leftVolume, this.rightVolume);
        } catch (IllegalStateException e) {
            Log2.logException(e);
        }
    }

    private void applyPlayState() {
        setPlaybackState(this.playRequested && this.prepared && this.enabled && this.manager.getVolume() > 0.0f);
    }

    public void release() {
        // Listeners are cleared before release so no callback reaches a released player.
        this.player.setOnPreparedListener(null);
        this.player.setOnErrorListener(null);
        this.player.release();
        this.player = null;
        this.manager.onChange.remove(this.managerListener);
        this.manager = null;
    }

    public void load() {
        if (this.sourcePath == null) {
            return;
        }
        if (this.loadRequested) {
            return;
        }
        this.loadRequested = true;
        AssetManager assetManager = ContextHolder.getAssetManager();
        // Any failure opening the asset or setting the source is logged and returns with
        // loadRequested still true, so load won't retry and the player never prepares.
        try {
            String path = this.sourcePath;
            // With no assets path the source path is opened as given.
            if (this.manager.getAssetsPath() != null) {
                path = this.manager.getAssetsPath() + "/" + path;
            }
            AssetFileDescriptor afd = assetManager.openFd(path);
            this.player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        } catch (IllegalArgumentException e) {
            Log2.logException(e);
            return;
        } catch (IllegalStateException e) {
            Log2.logException(e);
            return;
        } catch (IOException e) {
            Log2.logException(e);
            return;
        }
        // The prepared listener is set before prepareAsync so the callback can't be missed, and it
        // is cleared again if prepareAsync throws.
        this.player.setOnPreparedListener(this.preparedListener);
        try {
            this.player.prepareAsync();
        } catch (Exception e) {
            Log2.logError("myNative.prepareAsync()", e);
            this.player.setOnPreparedListener(null);
        }
    }

    public void setPlayRequested(boolean playFlag) {
        if (this.playRequested == playFlag) {
            return;
        }
        // Stopping needs no load; it only recomputes play state, which pauses a running stream.
        if (!playFlag) {
            this.playRequested = false;
            applyPlayState();
            return;
        }
        // The first play request starts the lazy load; playback itself begins from onPrepared.
        if (this.sourcePath != null) {
            load();
        }
        this.playRequested = true;
        applyPlayState();
    }

    public void setLooping(boolean looping) {
        this.player.setLooping(looping);
    }

    public void setPan(float pan) {
        if (this.pan == pan) {
            return;
        }
        this.pan = Math.min(1.0f, Math.max(-1.0f, pan));
        applyVolume();
    }

    public void setEnabled(boolean enabledFlag) {
        if (this.enabled == enabledFlag) {
            return;
        }
        this.enabled = enabledFlag;
        // Disabling pauses but keeps the play request, so re-enabling resumes.
        applyPlayState();
    }

    public void setVolume(float volume) {
        if (this.volume == volume) {
            return;
        }
        // Clamped to 0..1, so setVolume(2) stores 1.
        this.volume = Math.min(1.0f, Math.max(0.0f, volume));
        applyVolume();
    }
}
