/*
 * Builds disabled placeholder cards that mark a category slot the user has not filled. They cannot
 * be selected or opened like real landscapes.
 */
package yo.host.ui.landscape.view;

/** Empty card slots a category shows in place of landscapes the user has yet to make. */
public final class PlaceholderItems {
    private PlaceholderItems() {
    }

    /** A placeholder card of the category; it can't be chosen. */
    public static LandscapeItem create(String categoryId, String id) {
        LandscapeItem item = new LandscapeItem(categoryId, id);
        item.isPlaceholder = true;
        item.enabled = false;
        return item;
    }
}
