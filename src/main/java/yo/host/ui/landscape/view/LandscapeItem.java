package yo.host.ui.landscape.view;

import yo.lib.gl.stage.landscape.LandscapeInfo;

/**
 * One landscape card of the organizer: the landscape's id and info, its title and thumbnail,
 * and the flags the card shows (enabled, trial running or over, remote).
 */
public class LandscapeItem {
    public final String categoryId;
    public final String id;
    public LandscapeInfo info;
    public String title;
    public String thumbnailUrl;
    public boolean enabled = true;
    public boolean visible = true;
    public boolean trialActive;
    public boolean trialExpired;
    public boolean checked;
    private boolean remote;

    public LandscapeItem(String categoryId, String id) {
        this.categoryId = categoryId;
        this.id = id;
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
