/*
 * A list row whose type, id and text are fixed when it is made. The selected flag is the only
 * state that can change. Subclasses add what their row type needs.
 */
package yo.host.ui.weather.currentsettings;

/** One row of the current-weather settings list. */
public class ListItem {
    private final ItemType type;
    private final String id;
    private final String text;
    /**
     * Starts false. The screen's logic sets it when a row is chosen.
     */
    private boolean selected;

    public ListItem(ItemType type) {
        this(type, null, null);
    }

    public ListItem(ItemType type, String id, String text) {
        this.type = type;
        this.id = id;
        this.text = text;
    }

    public ItemType getType() {
        return type;
    }

    /** The row's id; "" is the default provider, or no station. */
    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public String toString() {
        return type + "(" + id + ", " + text + (selected ? ", selected" : "") + ")";
    }
}
