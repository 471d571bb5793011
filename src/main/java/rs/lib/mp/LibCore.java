package rs.lib.mp;

import rs.lib.mp.thread.ThreadController;

/**
 * Entry points of the framework library.
 */
public final class LibCore {
    private LibCore() {
    }

    /** The controller of the calling thread (the GL thread for GL work), else the main one. */
    public static ThreadController getThreadController() {
        ThreadController current = ThreadController.current();
        return current != null ? current : ThreadController.main();
    }
}
