/*
 * Sky-eraser fragment that runs its shared base in horizon-level mode.
 */
package app.eraser.choice;

public class HorizonLevelFragment extends SkyEraserPreviewFragment {
    public HorizonLevelFragment() {
        super("HorizonLevelFragment");
        setMode(Mode.MODE_HORIZON_LEVEL);
    }
}
