/*
 * Re-runs a SoundManager's pause-or-resume decision for its streams on the main thread whenever
 * the controller signals a change, but only while the manager is not muted.
 */
package app.sound;

import rs.lib.mp.event.EventListener;
import rs.lib.mp.thread.ThreadController;

public final class UpdateListener implements EventListener<Object> {
    final SoundManager soundManager;

    UpdateListener(SoundManager soundManager) {
        this.soundManager = soundManager;
    }

    @Override
    public void onEvent(Object event) {
        ThreadController.main().assertThread();
        if (!SoundManager.isMuted(this.soundManager)) {
            SoundManager.refreshAutoPause(this.soundManager);
        }
    }
}
