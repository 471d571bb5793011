package yo.host.ui.landscape.view;

import java.util.ArrayList;
import java.util.List;

/**
 * One category row of the organizer: its id ("native", "author", "recent" or a showcase group),
 * its title and its landscape cards.
 */
public class CategoryViewItem {
    public final String id;
    public String title;
    public List<LandscapeItem> items = new ArrayList<>();
    /** Sub-categories (none for a flat category). */
    public List<CategoryViewItem> children = new ArrayList<>();
    public boolean isVisible = true;
    /** Nothing to show yet: the category shows its empty state. */
    public boolean isEmptyState;
    /** The category's action button (add, grant access) shows. */
    public boolean showAction;
    /** Its landscapes need a storage permission first. */
    public boolean isPermissionRequired;
    public boolean showProgress;
    public boolean showItems = true;
    public boolean isRecent;
    /** A showcase group from the landscape server. */
    public boolean isCategory;
    public boolean premium;
    public boolean isNew;
    /** How long ago a new group appeared, in ms. */
    public long ageMs;
    /** Position in the server's order. */
    public int index;
    public boolean isFeatured;
    /** The ad unit of a banner row (id "banner"); null for a category. */
    public String bannerId;

    public CategoryViewItem(String id, String title) {
        this.id = id;
        this.title = title;
    }

    @Override
    public String toString() {
        return "CategoryViewItem(" + id + ", " + title + ", " + items.size() + " items)";
    }
}
