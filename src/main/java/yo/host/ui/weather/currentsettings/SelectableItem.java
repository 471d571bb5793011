/*
 * A row the user can pick. Its id is never null.
 */
package yo.host.ui.weather.currentsettings;

/** A row the user can choose: a provider or a station. */
public class SelectableItem extends ListItem {
    public SelectableItem(ItemType type, String id, String text) {
        super(type, id, text);
    }

    @Override
    public String getId() {
        String id = super.getId();
        // A null id reads back as "", so comparisons with a chosen id need no null check.
        return id == null ? "" : id;
    }
}
