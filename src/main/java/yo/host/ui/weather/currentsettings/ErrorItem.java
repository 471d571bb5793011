/*
 * A list row shown when loading stations failed. Its text is the error, its id is null and it
 * holds the retry button's label.
 */
package yo.host.ui.weather.currentsettings;

/** The row shown when the stations failed to load, with its retry button text. */
public class ErrorItem extends ListItem {
    public final String retryText;

    public ErrorItem(String retryText, String errorText) {
        // The error text becomes the row's text, and the id is left null.
        super(ItemType.TYPE_ERROR, null, errorText);
        this.retryText = retryText;
    }
}
