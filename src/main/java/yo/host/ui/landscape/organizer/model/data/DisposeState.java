/*
 * Mutable flags of the hint; highlightPending starts true, so a new hint waits for its highlight
 * until a caller clears the flag.
 */
package yo.host.ui.landscape.organizer.model.data;

/** The hint that points at the add-landscape buttons while the photo discovery runs. */
public final class DisposeState {
    public boolean visible;
    public boolean highlightPending = true;
    public boolean highlightShown;

    public DisposeState(boolean visible) {
        this.visible = visible;
    }
}
