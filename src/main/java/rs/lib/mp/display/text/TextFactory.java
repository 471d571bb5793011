/*
 * Picks the font for new text fields from the UI manager's theme, falling back to a fixed family
 * scaled with the UI.
 */
package rs.lib.mp.display.text;

import rs.lib.mp.ui.control.Theme;
import rs.lib.mp.ui.core.UiManager;

/**
 * Makes text fields in the UI's font: the theme's medium font, or the plain font at the UI scale
 * when no theme is set.
 */
public final class TextFactory {
    private final UiManager uiManager;

    public TextFactory(UiManager uiManager) {
        this.uiManager = uiManager;
    }

    public FontStyle getDefaultFontStyle() {
        Theme theme = uiManager.getTheme();
        if (theme != null && theme.getMediumFontStyle() != null) {
            return theme.getMediumFontStyle();
        }
        // At a scale of 1.25 this is 22.5, rounded to 23 pixels. The fallback style is made anew
        // on each call.
        return new FontStyle("sans-serif", Math.round(18 * uiManager.scale));
    }

    public TextField createTextField() {
        return new TextField(getDefaultFontStyle());
    }
}
