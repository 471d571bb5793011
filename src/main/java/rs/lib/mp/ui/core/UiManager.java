package rs.lib.mp.ui.core;

import java.util.HashMap;

import rs.lib.mp.display.Stage;
import rs.lib.mp.screen.ScreenInfo;

/**
 * UI settings of a stage: the UI scale, the dpi scale and named style properties
 * (for example "alpha" and "color") that controls read.
 */
public class UiManager {
    private final Stage stage;
    private final HashMap<String, Object> properties = new HashMap<>();
    public float scale;
    public float dpiScale;

    public UiManager(Stage stage) {
        this.stage = stage;
        dpiScale = ScreenInfo.getDpi() / 160f;
        scale = dpiScale;
    }

    public final Stage getStage() {
        return stage;
    }

    public final float getScale() {
        return scale;
    }

    public final float getDpiScale() {
        return dpiScale;
    }

    public final Object getProperty(String name) {
        return properties.get(name);
    }

    public final void setProperty(String name, Object value) {
        properties.put(name, value);
    }

    public void dispose() {
        properties.clear();
    }
}
