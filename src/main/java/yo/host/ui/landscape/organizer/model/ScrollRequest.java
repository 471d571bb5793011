/*
 * A plain value passed to the screen; the indexes are fixed, and the flags may be set after
 * construction.
 */
package yo.host.ui.landscape.organizer.model;

/** Scroll the organizer's list to one card: a category's position and the card's in it. */
public final class ScrollRequest {
    public final int categoryIndex;
    public final int itemIndex;
    /**
     * Vertical scrolling is on by default; smooth and highlight start false.
     */
    public boolean verticalScroll = true;
    public boolean smooth;
    public boolean highlight;

    public ScrollRequest(int categoryIndex, int itemIndex) {
        this.categoryIndex = categoryIndex;
        this.itemIndex = itemIndex;
    }
}
