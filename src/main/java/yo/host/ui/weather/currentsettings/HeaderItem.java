/*
 * A section title row with an optional action button. The text and visibility of the button are
 * set after creation.
 */
package yo.host.ui.weather.currentsettings;

/** A section title ("p" providers, "s" stations), with an optional action button. */
public class HeaderItem extends ListItem {
    private boolean actionEnabled;
    private String actionText;

    public HeaderItem(String title, String id) {
        // The superclass takes id before text, so the arguments swap order here.
        super(ItemType.TYPE_HEADER, id, title);
    }

    public boolean isActionEnabled() {
        return actionEnabled;
    }

    public void setActionEnabled(boolean actionEnabled) {
        this.actionEnabled = actionEnabled;
    }

    public String getActionText() {
        return actionText;
    }

    public void setActionText(String actionText) {
        this.actionText = actionText;
    }
}
