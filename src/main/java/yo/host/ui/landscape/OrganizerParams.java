/*
 * Gathers the organizer's arguments into one object, which Companion.fromBundle builds from the
 * screen's argument Bundle. The location and the selected landscape id are fixed at construction,
 * and this code has no setter for them. The flags are public fields set after construction.
 * differsFrom compares two such objects only on the flags and ids that change what the organizer
 * shows, and leaves out targetLandscapeId, animateScroll, forceReload and pendingAction. Location
 * falls back to the given id when no resolved id was passed, so comparisons see the same value
 * either way.
 */
package yo.host.ui.landscape;

import android.os.Bundle;

import java.util.Objects;

/**
 * What the landscape organizer was opened with, read from its arguments (the extras the
 * location properties screen puts: "locationId", "resolvedLocationId", "selectedLandscapeId").
 */
public final class OrganizerParams {
    /**
     * The single instance through which fromBundle is reached; its constructor is private.
     */
    public static final Companion Companion = new Companion();

    /** The organizer chooses a landscape for one location (its id is given). */
    public boolean forLocation;
    /**
     * Only a choice is wanted: no selected-landscape cover, no add card. No screen asks for it:
     * the location screen's selection mode ("extra_landscape_selection_mode") is the organizer's
     * own way, where a click chooses a landscape ({@link app.Constants#selectOnClick}) and the
     * menu offers the rest.
     */
    public boolean selectionOnly;
    /** The user's landscapes can't be changed (no add placeholder). */
    public boolean readOnly;
    /** The landscape to scroll to once the categories are loaded. */
    public String targetLandscapeId;
    public boolean animateScroll;
    /**
     * Both default to true here and in fromBundle, so a bundle without these keys leaves them on.
     */
    public boolean showCamera = true;
    public boolean showBrowse = true;
    public boolean forceReload;
    public PendingAction pendingAction;

    private String landscapeId;
    private final Location location;

    public OrganizerParams(Location location, String landscapeId) {
        this.location = location;
        this.landscapeId = landscapeId;
    }

    /** The landscape that is selected now (shown checked). */
    public String getLandscapeId() {
        return landscapeId;
    }

    public Location getLocation() {
        return location;
    }

    /** Another set of arguments that the organizer must apply anew. */
    public boolean differsFrom(OrganizerParams other) {
        // Expects other and both locations to be non-null. Ids use Objects.equals, so two null ids
        // count as equal.
        return forLocation != other.forLocation || selectionOnly != other.selectionOnly
                || readOnly != other.readOnly || showCamera != other.showCamera
                || showBrowse != other.showBrowse
                || !Objects.equals(landscapeId, other.landscapeId)
                || !Objects.equals(location.getId(), other.location.getId())
                || !Objects.equals(location.getResolvedId(), other.location.getResolvedId());
    }

    /** The location the organizer was opened for: its id as given (may be "#home") and as resolved. */
    public static final class Location {
        private final String id;
        private final String resolvedId;

        public Location(String id, String resolvedId) {
            this.id = id;
            this.resolvedId = resolvedId;
        }

        public String getId() {
            return id;
        }

        public String getResolvedId() {
            // Example: Location("#home", null) gives "#home" here, while Location("#home", "123")
            // gives "123".
            return resolvedId != null ? resolvedId : id;
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public OrganizerParams fromBundle(Bundle bundle) {
            String locationId = bundle.getString("locationId");
            OrganizerParams params = new OrganizerParams(
                    new Location(locationId, bundle.getString("resolvedLocationId")),
                    bundle.getString("selectedLandscapeId"));
            // forLocation comes only from whether locationId is present, and no key sets it
            // directly. selectionOnly is not read from the bundle, so it stays false.
            params.forLocation = locationId != null;
            params.readOnly = bundle.getBoolean("readOnly", false);
            params.targetLandscapeId = bundle.getString("targetLandscapeId");
            params.animateScroll = bundle.getBoolean("animateScroll", false);
            params.showCamera = bundle.getBoolean("showCamera", true);
            params.showBrowse = bundle.getBoolean("showBrowse", true);
            params.forceReload = bundle.getBoolean("forceReload", false);
            // pendingAction stays null unless a nested "pendingAction" bundle is present.
            Bundle action = bundle.getBundle("pendingAction");
            if (action != null) {
                params.pendingAction = PendingAction.fromBundle(action);
            }
            return params;
        }
    }
}
