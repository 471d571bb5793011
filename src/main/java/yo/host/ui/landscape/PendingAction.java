/*
 * Pairs a landscape item with an optional comment. Both fields are final and have only getters,
 * and fromBundle builds an instance from the nested bundle the organizer receives.
 */
package yo.host.ui.landscape;

import android.os.Bundle;

import yo.host.ui.landscape.view.LandscapeItem;

/**
 * A landscape card the organizer opens as soon as it is shown (argument "pendingAction": the
 * item's "categoryId", "landscapeId" and an optional "comment").
 */
public final class PendingAction {
    private final LandscapeItem item;
    private final String comment;

    public PendingAction(LandscapeItem item, String comment) {
        this.item = item;
        this.comment = comment;
    }

    public LandscapeItem getItem() {
        return item;
    }

    public String getComment() {
        return comment;
    }

    static PendingAction fromBundle(Bundle bundle) {
        // categoryId defaults to an empty string rather than null, unlike landscapeId and comment,
        // which stay null when absent.
        String categoryId = bundle.getString("categoryId", "");
        LandscapeItem item = new LandscapeItem(categoryId, bundle.getString("landscapeId"));
        return new PendingAction(item, bundle.getString("comment"));
    }
}
