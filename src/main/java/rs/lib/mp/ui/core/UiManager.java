/*
 * Holds the UI settings of one stage for controls to read: a UI scale that starts equal to the dpi
 * scale, a free-form property map, one shared text factory and an optional theme. The manager owns
 * the theme. Replacing the theme, or calling dispose, disposes the previous one.
 */
package rs.lib.mp.ui.core;

import java.util.HashMap;

import rs.lib.mp.display.Stage;
import rs.lib.mp.display.text.TextFactory;
import rs.lib.mp.screen.ScreenInfo;
import rs.lib.mp.ui.control.Theme;

/**
 * UI settings of a stage: the UI scale, the dpi scale and named style properties
 * (for example "alpha" and "color") that controls read.
 */
public class UiManager {
    private final Stage stage;
    private final HashMap<String, Object> properties = new HashMap<>();
    public float scale;
    public float dpiScale;
    private Theme theme;
    /**
     * Field initialisers run before the constructor body, so TextFactory gets this manager before
     * stage, scale and dpiScale are set.
     */
    private final TextFactory textFactory = new TextFactory(this);

    public UiManager(Stage stage) {
        this.stage = stage;
        // Screen dpi divided by 160: a 480-dpi screen gives 3, and a 160-dpi screen gives 1.
        dpiScale = ScreenInfo.getDpi() / 160f;
        // The UI scale starts at the dpi scale; both fields are public and can change
        // independently afterwards.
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

    public final TextFactory getTextFactory() {
        return textFactory;
    }

    /** The theme that sets up controls reaching the stage; null when none is set. */
    public final Theme getTheme() {
        return theme;
    }

    /** Sets the theme; a theme it replaces is disposed. */
    public final void setTheme(Theme value) {
        // Setting the current theme again is a no-op, so that theme is not disposed while still in
        // use.
        if (theme == value) return;
        if (theme != null) {
            theme.dispose();
        }
        theme = value;
    }

    public void dispose() {
        // Goes through setTheme so that the current theme is disposed.
        setTheme(null);
        properties.clear();
    }
}
