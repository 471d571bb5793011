/*
 * Kotlin one-argument predicate that the organizer view model passes to the repository's item
 * search. It accepts only a landscape item with the given id whose checked flag is still the
 * opposite of the requested selection, so a search finds only items that actually need toggling.
 */
package yo.host.ui.landscape.organizer;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import yo.host.ui.landscape.view.LandscapeItem;

final class ItemSelectionMatcher extends Lambda implements Function1 {

    final String id;
    final boolean selected;

    ItemSelectionMatcher(String id, boolean selected) {
        super(1);
        this.id = id;
        this.selected = selected;
    }

    // Matches the item with this id whose selection state differs from the requested one
    public final boolean matches(LandscapeItem landscape) {
        return Intrinsics.areEqual(landscape.id, id) && landscape.checked == !selected;
    }

    @Override
    public Object invoke(Object o) {
        return matches((LandscapeItem) o);
    }
}
