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

    public CategoryViewItem(String id, String title) {
        this.id = id;
        this.title = title;
    }

    @Override
    public String toString() {
        return "CategoryViewItem(" + id + ", " + title + ", " + items.size() + " items)";
    }
}
