package yo.app.scene.alarm;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventDispatcher;

/**
 * The alarm prompt over the landscape: show() opens it, the user's answer (snooze 1, dismiss 2)
 * goes to result and resultEvent tells it; finishPrompt() closes it without an answer.
 */
public final class AlarmScene {
    public static final int RESULT_SNOOZE = 1;
    public static final int RESULT_DISMISS = 2;

    public final EventDispatcher<Event> resultEvent = new EventDispatcher<>();
    public int result;
    private boolean promptActive;

    public void show() {
        result = 0;
        promptActive = true;
    }

    public boolean isPromptActive() {
        return promptActive;
    }

    public void finishPrompt() {
        promptActive = false;
    }

    /** The user's answer to the prompt. */
    public void answer(int value) {
        if (!promptActive) return;
        result = value;
        promptActive = false;
        resultEvent.dispatch(new Event("result"));
    }
}
