/*
 * Carries a dialog from a view model to its screen as a message and up to three button actions,
 * all set by the sender after construction.
 */
package yo.host.ui.landscape.organizer.model;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * A question for the user from a view model: the message and what each dialog button does
 * (null for a button that is not shown).
 */
public class CategoryEvent {
    /**
     * Fixed at construction; the no-argument constructor sets it to false.
     */
    public final boolean flag;
    public String message;
    public Function0<Unit> positiveAction;
    public Function0<Unit> neutralAction;
    public Function0<Unit> negativeAction;

    public CategoryEvent() {
        this(false);
    }

    public CategoryEvent(boolean flag) {
        this.flag = flag;
    }
}
