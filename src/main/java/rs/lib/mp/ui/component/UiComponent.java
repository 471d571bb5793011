package rs.lib.mp.ui.component;

import rs.lib.mp.ui.core.UiBox;

/**
 * The engine's name for a laid-out container (the landscape host, screens, wait pages): a
 * {@link UiBox}, which holds the size, the layout on request and the content's visibility and play.
 */
public class UiComponent extends UiBox {
    /**
     * Adds nothing to UiBox beyond the type.
     */
    public UiComponent() {
    }
}
