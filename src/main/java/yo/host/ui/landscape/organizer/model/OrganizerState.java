/*
 * A menu description that a controller builds once and sets whole; its maps belong to each
 * instance and change only through the getters' returned maps.
 */
package yo.host.ui.landscape.organizer.model;

import java.util.HashMap;
import java.util.Map;

/**
 * The organizer's menu and mode: whether several cards are being selected, and the option ids
 * (bit flags) the menu lists, with their enabled states and titles where they differ.
 */
public final class OrganizerState {
    public final boolean isSelectionMode;
    public final ItemIds itemIds = new ItemIds();
    private final Map<Integer, Boolean> enabledStates = new HashMap<>();
    private final Map<Integer, String> titles = new HashMap<>();

    public OrganizerState(boolean isSelectionMode) {
        this.isSelectionMode = isSelectionMode;
    }

    public Map<Integer, Boolean> getEnabledStates() {
        return enabledStates;
    }

    public Map<Integer, String> getTitles() {
        return titles;
    }

    /** An option is listed and not disabled. */
    public boolean isEnabled(int id) {
        // A listed option with no entry in enabledStates counts as enabled.
        return itemIds.has(id) && !Boolean.FALSE.equals(enabledStates.get(id));
    }

    /** The listed option ids, as one mask. */
    public static final class ItemIds {
        private int mask;

        public void include(int id) {
            mask |= id;
        }

        public boolean has(int id) {
            // True only if every bit of id is in the mask: after include(2) and include(4) the
            // mask is 6, so has(2) and has(6) hold but has(1) does not.
            return (mask & id) == id;
        }

        public int getMask() {
            return mask;
        }
    }
}
