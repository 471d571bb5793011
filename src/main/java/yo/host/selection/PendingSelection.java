/*
 * Holds one landscape id, null until set, with a plain getter and setter and no checks.
 */
package yo.host.selection;

/** The landscape that stands selected until the organizer hands its choice back. */
public final class PendingSelection {
    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
