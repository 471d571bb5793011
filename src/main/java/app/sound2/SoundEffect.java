/*
 * Plays one looping sample through an Android SoundPool, either from an asset it loads into its
 * own pool or from a sample already loaded into a shared pool. Playback is on only when the effect
 * is enabled, loaded and active and the controller's volume is above zero. applyPlayState
 * recomputes this after each such change and on each controller change event. applyVolume folds
 * volume and pan into left and right gains scaled by the controller volume.
 */
package app.sound2;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.SoundPool;

import java.io.IOException;

import app.platform.SoundPoolFactory;

import rs.lib.mp.Diagnostics;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.sound.SoundController;
import rs.lib.mp.text.PathUtils;
import rs.lib.mp.ContextHolder;

public final class SoundEffect {
    private boolean active;
    private boolean enabled;
    private boolean loaded;
    private float leftVolume;
    private float rightVolume;
    private String path;
    private float pan;
    private float rate;
    /**
     * Both ids use -1 for none: no sample yet, or no stream started.
     */
    private int soundId;
    private int streamId;
    private float volume;
    public int priority;
    private boolean disposed;
    private final EventListener<Object> managerListener;
    private SoundPool soundPool;
    private boolean ownsPool;
    private final SoundController manager;
    private final SoundPool.OnLoadCompleteListener loadCompleteListener;

    private final void onLoadComplete(SoundPool pool, int sampleId, int status) {
        if (status != 0) {
            Diagnostics.DiagnosticsScope scope = Diagnostics.scope;
            scope.setExtra("path", this.path);
            scope.report(new IllegalStateException("sound load error"));
        }
        // Even a failed load marks the effect loaded, after reporting it, so play state is
        // re-evaluated either way.
        this.loaded = true;
        applyPlayState();
    }

    public SoundEffect(SoundController manager) {
        this.manager = manager;
        this.soundId = -1;
        this.streamId = -1;
        this.active = true;
        this.volume = 1.0f;
        this.pan = 0f;
        this.rate = 1.0f;
        this.leftVolume = 0.5f;
        this.rightVolume = 0.5f;
        this.managerListener = new EventListener<Object>() {
            @Override
            public void onEvent(Object event) {
                if (disposed) {
                    return;
                }
                applyPlayState();
                applyVolume();
            }
        };
        this.manager.onChange.add(managerListener);
        String str = this.path;
        if (!(str == null || PathUtils.getExtension(str) != null)) {
            path = path + ".mp3";
        }
        applyVolume();
        this.loadCompleteListener = (pool, sampleId, status) -> onLoadComplete(pool, sampleId, status);
    }

    public SoundEffect(SoundController manager, String path) {
        this(manager);
        this.path = path;
        // Paths without an extension refer to .mp3 assets
        if (PathUtils.getExtension(path) == null) {
            this.path = path + ".mp3";
        }
        this.soundPool = SoundPoolFactory.instance.create(4, 3, 0);
        this.ownsPool = true;
    }

    public SoundEffect(SoundController manager, SoundPool pool, int soundID) {
        this(manager);
        this.soundPool = pool;
        this.soundId = soundID;
        // A sample from a shared pool is ready at once, so no load is needed before playing.
        this.loaded = true;
    }

    private final void setNativePlaying(boolean playFlag) {
        // Pausing keeps the stream id, so turning play back on resumes instead of starting a
        // second stream.
        if (!playFlag) {
            if (this.streamId != -1) {
                this.soundPool.pause(this.streamId);
            }
        } else if (this.streamId != -1) {
            this.soundPool.resume(this.streamId);
        } else if (this.loaded) {
            // A loop count of -1 repeats the sample until it is paused or stopped; the stream id
            // is kept for later pause, resume and volume calls.
            this.streamId = this.soundPool.play(this.soundId, this.leftVolume, this.rightVolume, this.priority, -1, this.rate);
        }
    }

    private final void applyVolume() {
        // Each gain is the pan share times volume, doubled, times the controller volume. Example:
        // pan 0, volume 1 and controller volume 1 give 1 on both sides, while pan 1 gives left 0
        // and right 2.
        this.leftVolume = (Math.max(0.0f, ((1.0f - this.pan) / ((float) 2)) * this.volume) * ((float) 2)) * this.manager.getVolume();
        this.rightVolume = (Math.max(0.0f, ((this.pan + 1.0f) / ((float) 2)) * this.volume) * ((float) 2)) * this.manager.getVolume();
        // Without a stream the gains are only stored, and play uses them when it starts one.
        if (this.loaded) {
            int id = this.streamId;
            if (id != -1) {
                this.soundPool.setVolume(id, this.leftVolume, this.rightVolume);
            }
        }
    }

    private final void applyPlayState() {
        setNativePlaying(this.enabled && this.loaded && this.active && this.manager.getVolume() > 0.0f);
    }

    public final void dispose() {
        // The controller listener checks this flag, so any later controller event is ignored.
        this.disposed = true;
        this.manager.onChange.remove(this.managerListener);
        // Deactivating pauses a playing stream before it is stopped.
        setActive(false);
        if (this.streamId != -1) {
            this.soundPool.stop(this.streamId);
        }
        // a pool handed in is shared (a sound pack's pool): only a pool of our own is released
        if (this.ownsPool) {
            this.soundPool.setOnLoadCompleteListener(null);
            this.soundPool.release();
        }
    }

    public final void load() {
        AssetFileDescriptor fileDescriptor;
        AssetManager assetManager = ContextHolder.getAssetManager();
        try {
            String path = this.path;
            if (path == null) {
                throw new IllegalStateException("Required value was null.");
            }
            fileDescriptor = assetManager.openFd(this.manager.getAssetsPath() + "/" + path);
        } catch (IOException e) {
            e.printStackTrace();
            fileDescriptor = null;
        }
        // The listener is set before load so the completion callback can't be missed.
        this.soundPool.setOnLoadCompleteListener(this.loadCompleteListener);
        this.soundId = this.soundPool.load(fileDescriptor, 1);
    }

    public final void setEnabled(boolean enabledFlag) {
        if (this.enabled == enabledFlag) {
            return;
        }
        this.enabled = enabledFlag;
        // Disabling, or enabling an effect that already has a sample, only re-applies state;
        // enabling with no sample starts a load, and playback begins from onLoadComplete.
        if (!enabledFlag || this.soundId != -1) {
            applyPlayState();
            applyVolume();
            return;
        }
        load();
    }

    public final void setPan(float pan) {
        if (this.pan == pan) {
            return;
        }
        // Clamped to -1..1, so setPan(3) stores 1.
        this.pan = Math.min(1.0f, Math.max(-1.0f, pan));
        applyVolume();
    }

    public final void setActive(boolean value) {
        if (this.active == value) {
            return;
        }
        this.active = value;
        applyPlayState();
    }

    public final void setVolume(float volume) {
        if (this.volume == volume) {
            return;
        }
        // Clamped to 0..1 before the gains are recomputed.
        this.volume = Math.min(1.0f, Math.max(0.0f, volume));
        applyVolume();
    }
}
