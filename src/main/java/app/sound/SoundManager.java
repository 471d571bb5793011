/*
 * Plays short asset sounds through an Android SoundPool, loading each file on first use.
 * Construction posts a PoolCreator to the main thread to build the pool. Play requests are also
 * posted there: they resolve a Channel through loadChannel and either play at once or stay pending
 * until onLoadComplete fires. Whether all streams are paused follows the enabled flag and the
 * controller volume, and dispose releases the pool and clears both channel maps on the main
 * thread.
 */
package app.sound;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.SoundPool;
import android.util.SparseArray;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;

import rs.lib.mp.Log2;
import rs.lib.mp.sound.SoundController;
import rs.lib.mp.sound.SoundPlayer;
import rs.lib.mp.text.PathUtils;
import rs.lib.mp.ContextHolder;
import rs.lib.mp.thread.ThreadController;

public final class SoundManager extends SoundPlayer {
    public static final SoundManager.Companion companion = new SoundManager.Companion(null);
    private SoundPool soundPool;
    /**
     * Legacy stream type given to the pool; 3 unless a constructor overrides it, and Channel.play
     * applies the controller volume only for 3.
     */
    private int streamType = 3;
    private static long instanceCount;
    /**
     * Channels keyed by the asset path relative to the controller's assets folder, after a default
     * .mp3 extension is added, so each file is loaded only once.
     */
    private final Map<String, SoundManager.Channel> soundsByPath = new HashMap<>();
    /**
     * The same channels keyed by SoundPool sample id, so the load-complete callback can find the
     * channel for a sample.
     */
    private final SparseArray<SoundManager.Channel> soundsById = new SparseArray<>();
    private boolean enabled = true;
    /**
     * When false, or when the controller volume is zero, updateAutoPause pauses every stream of
     * the pool; setEnabled copies enabled into it.
     */
    private boolean autoResume = true;
    private final SoundPool.OnLoadCompleteListener loadCompleteListener;
    private final UpdateListener updateListener;

    /**
     * Must be called on the player's own thread; the pool is touched only on the main thread, so
     * the pause or resume is posted there.
     */
    @Override
    public void setEnabled(boolean value) {
        this.getThreadController().assertThread();
        if (this.enabled != value) {
            this.enabled = value;
            ThreadController.main().post(new Function0<Unit>() {
                @Override
                public Unit invoke() {
                    SoundManager.this.setAutoResume(SoundManager.this.isEnabled());
                    SoundManager.refreshAutoPause(SoundManager.this);
                    return Unit.INSTANCE;
                }
            });
        }

    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public final void setAutoResume(boolean value) {
        this.autoResume = value;
    }

    /**
     * Loading and playing are posted to the main thread, since loadChannel and Channel.play assert
     * it.
     */
    @Override
    public void play(final String path,final float volume,final float pan,final int loop) {
        ThreadController.main().post(new Function0<Unit>() {
            @Override
            public Unit invoke() {
                SoundManager.Channel channel = loadChannel(path);
                // Volume is clamped to 0..1 and pan to -1..1, so volume 1.5 with pan -2 becomes 1
                // and -1, which sends everything to the left channel.
                channel.volume = Math.min(1.0F, Math.max(0.0F, volume));
                channel.pan = Math.min(1.0F, Math.max(-1.0F, pan));
                channel.loop = loop;
                channel.play();
                return Unit.INSTANCE;
            }
        });
    }

    /** Plays the sound once. */
    public void playSound(String path, float volume, float pan) {
        play(path, volume, pan, 0);
    }

    @Override
    public void dispose() {
        // dispose must run on the player's thread, since setEnabled asserts it; disabling posts
        // the pause of all streams before the cleanup is posted.
        this.setEnabled(false);
        ThreadController.main().post(new Function0<Unit>() {
            @Override
            public Unit invoke() {
                SoundManager.Companion companion = SoundManager.companion;
                SoundManager.instanceCount += -1L;
                if (SoundManager.this.soundPool != null) {
                    // The load listener is detached before release so no later load callback
                    // reaches this manager.
                    SoundManager.this.soundPool.setOnLoadCompleteListener(null);
                    SoundManager.this.soundPool.release();
                }

                SoundManager.this.soundsById.clear();
                SoundManager.this.soundsByPath.clear();
                SoundManager.this.getController().onChange.remove(SoundManager.this.updateListener);
                return Unit.INSTANCE;
            }
        });
    }

    /**
     * Runs as the pool's load-complete callback, where status 0 means success and any other value
     * is logged and stored on the channel. Either way the channel stops being deferred. A play
     * requested while it loaded is carried out only on success and then cleared, so a failed sound
     * is dropped without playing.
     */
    private static final void onLoadComplete(SoundManager soundManager, SoundPool pool, int sampleId, int status) {
        SoundManager.Channel channel = soundManager.soundsById.get(sampleId);
        if (channel == null) {
            Log2.warn("sound not found in map, skipped");
            return;
        }
        if (status != 0) {
            Log2.warn("sound load error, path=" + channel.getPath());
        }
        channel.setLoadError(status);
        channel.setDeferred(false);
        if (channel.isPending()) {
            if (status == 0) {
                channel.play();
            }
            channel.setPending(false);
        }
    }

    private final void updateAutoPause() {
        ThreadController.main().assertThread();
        // Pauses when auto-resume is off or the controller volume is not above zero; with volume
        // 0.5 and auto-resume on, streams resume.
        boolean pause = !this.autoResume || !(this.getController().getVolume() > 0.0F);
        if (this.soundPool != null) {
            if (pause) {
                this.soundPool.autoPause();
            } else {
                this.soundPool.autoResume();
            }

        }
    }

    /**
     * Returns the cached channel for a path or starts loading it. A path without extension gets
     * .mp3, so click becomes click.mp3. The file is opened from the controller's assets folder and
     * loaded with priority 1, and the new channel is marked deferred and stored in both maps
     * before its load completes.
     */
    private final SoundManager.Channel loadChannel(String path) {
        ThreadController.main().assertThread();
        if (PathUtils.getExtension(path) == null) {
            path = path + ".mp3";
        }

        SoundManager.Channel channel = this.soundsByPath.get(path);
        if (channel != null) {
            return channel;
        } else {
            AssetManager assets = ContextHolder.getContext().getAssets();

            AssetFileDescriptor descriptor = null;
            String fullPath = this.getController().getAssetsPath() + "/" + path;
            try {
                descriptor = assets.openFd(fullPath);
            } catch (IOException e) {
                e.printStackTrace();
            }

            int soundId = this.soundPool.load(descriptor, 1);
            SoundManager.Channel newChannel =this.new Channel(soundId);
            newChannel.setPath(fullPath);
            newChannel.setDeferred(true);
            this.soundsByPath.put(path, newChannel);
            this.soundsById.put(soundId, newChannel);
            return newChannel;
        }
    }

    public SoundManager(SoundController manager) {
        // Mask bit 2 is set, so the stream type becomes 3 and the 0 passed here is ignored.
        this(manager, 0, 2, null);
    }

    public SoundManager(SoundController manager, int streamType) {
        super(manager);
        this.loadCompleteListener = (pool, sampleId, status) -> onLoadComplete(this, pool, sampleId, status);
        this.updateListener = new UpdateListener(this);
        this.streamType = streamType;
        ThreadController.main().post(new PoolCreator(manager, this, streamType));
    }

    public SoundManager(SoundController manager, int streamType, int mask, DefaultConstructorMarker marker) {
        // When bit 2 of mask is set the stream type defaults to 3; otherwise the given value is
        // used.
        this(manager, (mask & 2) != 0 ? 3 : streamType);
    }

    public static final long getInstanceCount() {
        return instanceCount;
    }

    public static final void setInstanceCount(long count) {
        instanceCount = count;
    }

    public static final SoundPool getSoundPool(SoundManager soundManager) {
        return soundManager.soundPool;
    }

    public static final void setSoundPool(SoundManager soundManager, SoundPool pool) {
        soundManager.soundPool = pool;
    }

    public static final void refreshAutoPause(SoundManager soundManager) {
        soundManager.updateAutoPause();
    }

    public static final SoundPool.OnLoadCompleteListener getLoadCompleteListener(SoundManager soundManager) {
        return soundManager.loadCompleteListener;
    }

    public static final UpdateListener getUpdateListener(SoundManager soundManager) {
        return soundManager.updateListener;
    }

    public static final Map getSoundsByPath(SoundManager soundManager) {
        return soundManager.soundsByPath;
    }

    public static final SparseArray getSoundsById(SoundManager soundManager) {
        return soundManager.soundsById;
    }

    public static final boolean isMuted(SoundManager soundManager) {
        return soundManager.isMuted();
    }

    public static final int getStreamType(SoundManager soundManager) {
        return soundManager.streamType;
    }

    public static final SoundManager.Channel getChannel(SoundManager soundManager, String path) {
        return soundManager.loadChannel(path);
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    /**
     * One loaded sample with its playback settings. deferred is true while SoundPool is still
     * loading it, and pending records a play request made during that time. loadStatus stays -1
     * until the load callback reports a status.
     */
    private final class Channel {
        private int soundId;
        private String path;
        private boolean deferred;
        private boolean pending;
        private int priority;
        public float volume;
        public float pan;
        public int loop;
        private float rate;
        private int loadStatus;

        public Channel(int soundId) {
            this.volume = 1.0F;
            this.rate = 1.0F;
            this.loadStatus = -1;
            this.soundId = -1;
            this.soundId = soundId;
        }

        public final String getPath() {
            return this.path;
        }

        public final void setPath(String path) {
            this.path = path;
        }

        public final boolean isPending() {
            return this.pending;
        }

        public final void setDeferred(boolean deferred) {
            this.deferred = deferred;
        }

        public final void setPending(boolean pending) {
            this.pending = pending;
        }

        public final void setLoadError(int status) {
            this.loadStatus = status;
        }

        /**
         * Does nothing when muted or when the effective volume is zero; for stream type 3 the
         * controller volume scales both channels, for other stream types it counts as 1.
         */
        public final void play() {
            ThreadController.main().assertThread();
            if (!SoundManager.isMuted(SoundManager.this)) {
                float streamVolume = SoundManager.getStreamType(SoundManager.this) == 3 ? SoundManager.this.getController().getVolume() : 1.0F;
                if (streamVolume != 0.0F) {
                    // still loading: played once the load completes
                    if (this.deferred) {
                        this.pending = true;
                    } else {
                        // Pan splits volume linearly between channels: pan 0 with volume 1 gives
                        // 0.5 left and 0.5 right, pan -1 gives 1 and 0, pan 0.5 gives 0.25 and
                        // 0.75; each side is then scaled by streamVolume.
                        float leftVolume = Math.max(0.0F, (1.0F - this.pan) / 2.0F * this.volume) * streamVolume;
                        float rightVolume = Math.max(0.0F, (this.pan + 1.0F) / 2.0F * this.volume) * streamVolume;
                        SoundPool pool = SoundManager.getSoundPool(SoundManager.this);
                        pool.play(this.soundId, leftVolume, rightVolume, this.priority, this.loop, this.rate);
                    }

                }
            }
        }
    }
}
