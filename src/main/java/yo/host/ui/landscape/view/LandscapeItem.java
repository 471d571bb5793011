package yo.host.ui.landscape.view;

import yo.host.model.HostModel;
import yo.lib.gl.stage.landscape.LandscapeInfo;

/**
 * One landscape card of the organizer: the landscape's id and info, its title and thumbnail,
 * and the flags the card shows (enabled, trial running or over, remote).
 */
public class LandscapeItem {
    public final String categoryId;
    /** The landscape's id; a source may put its own form of it here (the showcase: the server's). */
    public String id;
    /** The landscape's full id, as the item was made with. */
    public final String key;
    public LandscapeInfo info;
    public String title;
    public String thumbnailUrl;
    public boolean enabled = true;
    public boolean visible = true;
    public boolean trialActive;
    public boolean trialExpired;
    public boolean checked;
    private boolean remote;
    /** Locked by the licence (a premium landscape without it). */
    public boolean locked;
    public boolean premium;
    /** New since the user last looked. */
    public boolean isNew;
    public int downloads;
    public boolean isFeatured;
    public boolean hasNightView;
    /** An empty slot shown in place of a landscape the user has yet to make. */
    public boolean isPlaceholder;
    public boolean isEditable;
    public boolean isDeletable;
    /** From the imported files or the recent list. */
    public boolean isImported;
    /** Changed since it was loaded. */
    public boolean isDirty;
    public HostModel model;

    public LandscapeItem(String categoryId, String id) {
        this.categoryId = categoryId;
        this.id = id;
        this.key = id;
    }

    public String getLandscapeId() {
        return key;
    }

    public void setLocked(boolean value) {
        locked = value;
    }

    /** The selection flag (the card is checked). */
    public boolean isSelected() {
        return checked;
    }

    public void setSelected(boolean value) {
        checked = value;
    }

    /** The landscape comes from the landscape server (not a file, content or bundled one). */
    public boolean isRemote() {
        return remote;
    }

    public void setRemote(boolean value) {
        remote = value;
    }

    @Override
    public String toString() {
        return "LandscapeItem(" + categoryId + ", " + id + ", title=" + title + ")";
    }
}
