/*
 * Base for sound controls that keeps two flags, play and run, and passes only real changes on to
 * the subclass hooks doPlay and doRun. Play starts true and run false, and dispose hands straight
 * to doDispose.
 */
package app.sound2;

import rs.lib.mp.sound.SoundController;

public abstract class SoundControl {
    private boolean isPlay;
    private boolean isRun;
    private final SoundController soundManager;

    public SoundControl(SoundController soundManager) {
        this.soundManager = soundManager;
        this.isPlay = true;
    }

    public final void dispose() {
        doDispose();
    }

    public abstract void doDispose();

    public abstract void doPlay(boolean play);

    public abstract void doRun(boolean run);

    public final SoundController getSoundManager() {
        return this.soundManager;
    }

    public final boolean isPlay() {
        return this.isPlay;
    }

    public final boolean isRun() {
        return this.isRun;
    }

    public final void setPlay(boolean play) {
        // Unchanged values return early, so a hook sees each transition only once.
        if (this.isPlay == play) {
            return;
        }
        this.isPlay = play;
        doPlay(play);
    }

    public final void setRun(boolean run) {
        if (this.isRun == run) {
            return;
        }
        this.isRun = run;
        doRun(run);
    }
}
