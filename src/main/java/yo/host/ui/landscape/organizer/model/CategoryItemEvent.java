/*
 * Adds to CategoryEvent the id of the landscape the question concerns; flag passes through
 * unchanged.
 */
package yo.host.ui.landscape.organizer.model;

/** A question about one landscape (the full version offer for a premium one). */
public final class CategoryItemEvent extends CategoryEvent {
    public final String landscapeId;

    public CategoryItemEvent(boolean flag, String landscapeId) {
        super(flag);
        this.landscapeId = landscapeId;
    }
}
