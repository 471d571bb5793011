/*
 * A mutable pair of a landscape's id and title; both fields may be changed after construction.
 */
package yo.host.ui.landscape.organizer.model.data;

/** A landscape the user has just made or edited from a photo. */
public final class AuthorResult {
    public String landscapeId;
    public String title;

    public AuthorResult(String landscapeId, String title) {
        this.landscapeId = landscapeId;
        this.title = title;
    }
}
