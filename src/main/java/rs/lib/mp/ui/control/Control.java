/*
 * A UiBox that its stage's UiManager theme sets up once, when it is first added to a stage.
 */
package rs.lib.mp.ui.control;

import rs.lib.mp.ui.core.UiBox;
import rs.lib.mp.ui.core.UiManager;

/**
 * A GL UI control. The first time it reaches a stage, the theme of the stage's UI manager sets
 * it up.
 */
public class Control extends UiBox {
    private boolean themed;

    @Override
    protected void doStageAdded() {
        // The flag is set only when a theme is present, so a control first added to a stage
        // without a theme is set up on a later addition.
        if (!themed) {
            UiManager uiManager = getStage().getUiManager();
            Theme theme = uiManager.getTheme();
            if (theme != null) {
                themed = true;
                theme.initControl(this);
            }
        }
        // The theme runs before UiBox updates content visibility, so the content callbacks see an
        // initialized control.
        super.doStageAdded();
    }
}
