/*
 * Builds the SoundPool for one SoundManager as a no-argument function that the manager's
 * constructor posts to the main thread. When it runs, it subscribes the manager's update listener
 * to the controller's change events and creates an eight-stream pool for the given stream type. It
 * then stores that pool in the manager, attaches the load-complete listener and raises the shared
 * instance count.
 */
package app.sound;

import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Build;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import rs.lib.mp.sound.SoundController;

final class PoolCreator extends Lambda implements Function0 {
    final SoundController manager;
    final SoundManager soundManager;
    final int streamType;

    @Override
    public Object invoke() {
        this.createPool();
        return Unit.INSTANCE;
    }

    public final void createPool() {
        this.manager.onChange.add(SoundManager.getUpdateListener(this.soundManager));
        SoundManager target = this.soundManager;
        SoundPool pool;
        // SoundPool.Builder and AudioAttributes exist from API 21; older releases take the stream
        // count and stream type directly, with source quality 0.
        if (Build.VERSION.SDK_INT >= 21) {
            SoundPool.Builder builder = new SoundPool.Builder();
            builder.setMaxStreams(8);
            AudioAttributes.Builder attributesBuilder = new AudioAttributes.Builder();
            attributesBuilder.setLegacyStreamType(this.streamType);
            builder.setAudioAttributes(attributesBuilder.build());
            pool = builder.build();
        } else {
            pool = new SoundPool(8, this.streamType, 0);
        }
        SoundManager.setSoundPool(target, pool);

        SoundPool createdPool = SoundManager.getSoundPool(this.soundManager);
        createdPool.setOnLoadCompleteListener(SoundManager.getLoadCompleteListener(this.soundManager));
        SoundManager.Companion companion = SoundManager.companion;
        // Counts managers whose pool exists; dispose takes one off again in a main-thread task.
        SoundManager.setInstanceCount(SoundManager.getInstanceCount() + 1L);
    }

    PoolCreator(SoundController manager, SoundManager soundManager, int streamType) {
        super(0);
        this.manager = manager;
        this.soundManager = soundManager;
        this.streamType = streamType;
    }
}
