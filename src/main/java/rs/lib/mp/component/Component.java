/*
 * Gives an object a one-shot end of life: the first dispose() sets the flag and runs the
 * doDispose() hook, and later calls do nothing.
 */
package rs.lib.mp.component;

/**
 * Base of an object with a lifetime that ends with dispose().
 */
public class Component {
    private boolean disposed;

    public Component() {
    }

    public final boolean isDisposed() {
        return disposed;
    }

    public final void dispose() {
        if (disposed) {
            return;
        }
        disposed = true;
        doDispose();
    }

    protected void doDispose() {
    }
}
