/*
 * Plain mutable holder of the add-landscape card's display flags and button colors, whose public
 * fields callers set and read directly with no checks.
 */
package yo.host.ui.landscape.organizer.model.data;

/** The "add a landscape" card: shown, open, and its camera and browse buttons. */
public final class CardState {
    public boolean shown;
    public boolean isOpen;
    public boolean cameraEnabled;
    public int cameraColor;
    public boolean browseEnabled;
    public int browseColor;
    /** An app can open a file (a landscape file or an image) for us. */
    public boolean canBrowseFiles;
}
