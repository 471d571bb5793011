/*
 * Holds the raw alert objects of a snapshot. clone copies the list itself, so adding to or
 * removing from the copy leaves the original's list alone, while the immutable JsonObject items
 * are shared. A null list stays null in the copy.
 */
package app.lib.model.weather.core;

import java.util.ArrayList;

import kotlinx.serialization.json.JsonObject;

/**
 * The weather alerts of a snapshot, as the server's alert objects; items is null when there are
 * none.
 */
public final class AlertSet implements Cloneable {
    public ArrayList<JsonObject> items;

    public void clear() {
        items = null;
    }

    @Override
    public Object clone() {
        AlertSet copy = new AlertSet();
        if (items != null) copy.items = new ArrayList<>(items);
        return copy;
    }
}
