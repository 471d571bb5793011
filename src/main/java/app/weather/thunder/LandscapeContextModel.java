/*
 * Gives the landscape host a narrow view of a LandscapeContext: the animation state read as its
 * inverse, the context's settings, and a controller whose updater forces a full refresh.
 */
package app.weather.thunder;

/**
 * The model side of a landscape context as the landscape host sees it: whether animation is off,
 * and the updater that brings the landscape up to date with the context (after a switch).
 */
public final class LandscapeContextModel {
    private final LandscapeContext context;
    private final Controller controller = new Controller();

    public LandscapeContextModel(LandscapeContext context) {
        this.context = context;
    }

    public boolean isAnimationDisabled() {
        // True exactly when the context is not animated.
        return !context.isAnimated();
    }

    /** The landscape settings of the context. */
    public LandscapeContext.Settings getSettings() {
        return context.getSettings();
    }

    public Controller getController() {
        return controller;
    }

    public final class Controller {
        private final Updater updater = new Updater();

        public Updater getUpdater() {
            return updater;
        }
    }

    public final class Updater {
        /** Tells every listener of the context that everything changed. */
        public void update() {
            // Every onChange listener receives a delta with all set and so re-reads its whole
            // state; nothing is sent once the context is disposed.
            context.invalidateAll();
        }
    }
}
