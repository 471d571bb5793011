/*
 * Mutable notice of one category's change; the repository posts it with refresh set once a
 * category's cards were read or rebuilt, and toString lists all three fields.
 */
package yo.host.ui.landscape.organizer.model.data;

/** One category of the organizer has changed: it is loading, or its cards must be shown anew. */
public final class CategoryState {
    public final String categoryId;
    public boolean isLoading;
    public boolean refresh;

    public CategoryState(String categoryId) {
        this.categoryId = categoryId;
    }

    @Override
    public String toString() {
        return "CategoryState(" + categoryId + ", loading=" + isLoading + ", refresh=" + refresh + ")";
    }
}
