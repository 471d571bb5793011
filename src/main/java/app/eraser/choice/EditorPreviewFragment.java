/*
 * Preview fragment that starts its shared sky-eraser base in preview mode.
 */
package app.eraser.choice;

public class EditorPreviewFragment extends SkyEraserPreviewFragment {
    public EditorPreviewFragment() {
        super("EditorPreviewFragment");
        setMode(Mode.MODE_PREVIEW);
    }
}
