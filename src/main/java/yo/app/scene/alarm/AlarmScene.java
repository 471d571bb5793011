/*
 * Holds the state of one alarm prompt. show resets result to 0 and opens the prompt. answer
 * accepts a value only while the prompt is open, closes it, then announces the result. Both
 * opening and closing fire promptEvent with the same event, so listeners read isPromptActive to
 * tell which happened.
 */
package yo.app.scene.alarm;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventDispatcher;
import yo.alarm.lib.data.AlarmInstance;

/**
 * The alarm prompt over the landscape: show() opens it, the user's answer (snooze 1, dismiss 2)
 * goes to result and resultEvent tells it; finishPrompt() closes it without an answer.
 */
public final class AlarmScene {
    public static final int RESULT_SNOOZE = 1;
    public static final int RESULT_DISMISS = 2;

    public final EventDispatcher<Event> resultEvent = new EventDispatcher<>();
    /** The prompt opened or closed. */
    public final EventDispatcher<Event> promptEvent = new EventDispatcher<>();
    public int result;
    /** The ringing alarm that the prompt shows. */
    public AlarmInstance alarm;
    private boolean promptActive;

    public void show() {
        // Cleared so that a result from an earlier prompt does not stay visible while this one is
        // open.
        result = 0;
        promptActive = true;
        promptEvent.dispatch(new Event("prompt"));
    }

    public boolean isPromptActive() {
        return promptActive;
    }

    public void finishPrompt() {
        promptActive = false;
        promptEvent.dispatch(new Event("prompt"));
    }

    /** The user's answer to the prompt. */
    public void answer(int value) {
        // Once the prompt is closed, further answers are dropped, so a double tap counts once.
        if (!promptActive) return;
        result = value;
        // Closing fires promptEvent before resultEvent. Result listeners therefore see the prompt
        // already inactive and result already set.
        finishPrompt();
        resultEvent.dispatch(new Event("result"));
    }
}
