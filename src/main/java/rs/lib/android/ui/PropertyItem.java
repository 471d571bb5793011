package rs.lib.android.ui;

/**
 * One row of a property list: an id, a title and an optional summary.
 */
public class PropertyItem {
    public final String id;
    public CharSequence title;
    public CharSequence summary;

    public PropertyItem(String id, CharSequence title) {
        this.id = id;
        this.title = title;
    }
}
