/*
 * A three-valued state with a factory object named Companion, so callers write
 * ShowcaseState.Companion.loading(). Each call creates a new instance, so states are compared by
 * their state value, not by identity.
 */
package yo.host.ui.landscape.organizer.model;

/** How far the server showcase has loaded: loading, failed (retry shows) or ready. */
public final class ShowcaseState {
    public static final Companion Companion = new Companion();

    public static final int LOADING = 0;
    public static final int ERROR = 1;
    /**
     * READY is neither loading nor error, so isLoading and isError both report false for it.
     */
    public static final int READY = 2;

    public final int state;

    private ShowcaseState(int state) {
        this.state = state;
    }

    public boolean isLoading() {
        return state == LOADING;
    }

    public boolean isError() {
        return state == ERROR;
    }

    public static final class Companion {
        private Companion() {
        }

        public ShowcaseState loading() {
            return new ShowcaseState(LOADING);
        }

        public ShowcaseState error() {
            return new ShowcaseState(ERROR);
        }

        public ShowcaseState ready() {
            return new ShowcaseState(READY);
        }
    }
}
