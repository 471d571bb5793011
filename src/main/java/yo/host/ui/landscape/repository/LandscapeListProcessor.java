/*
 * Callers chain implementations, each appending its own categories to the same list and returning
 * that list.
 */
package yo.host.ui.landscape.repository;

import java.util.List;

import yo.host.ui.landscape.view.CategoryViewItem;

/** A source of organizer categories: adds its categories to the list and returns it. */
public interface LandscapeListProcessor {
    List<CategoryViewItem> process(List<CategoryViewItem> list);
}
