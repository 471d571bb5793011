/*
 * A button control laid out by UiBox validation. doLayout gives it a size that respects its
 * minimums and paddings. It then applies colour and alpha from the stage's UiManager properties to
 * its skin, and sizes the skin to the button. Setters that affect layout call invalidate, so the
 * next validation repeats this.
 */
package rs.lib.mp.ui.control;

import rs.lib.mp.display.text.FontStyle;
import rs.lib.mp.ui.core.UiManager;

/**
 * A button: its skin fills the button, which is at least its minimum size and its paddings. Its
 * skin takes its colour and alpha from the UI manager's properties named by
 * {@link #setColorProperty} and {@link #setAlphaProperty}, when set.
 */
public class ButtonControl extends Control {
    private float paddingLeft;
    private float paddingRight;
    private float paddingTop;
    private float paddingBottom;
    private float cornerRadius;
    private float minWidth;
    private float minHeight;
    private FontStyle fontStyle;
    private String alphaProperty;
    private String colorProperty;
    private TextureSkin defaultSkin;

    public void setPaddingLeft(float value) {
        paddingLeft = value;
        invalidate();
    }

    public void setPaddingRight(float value) {
        paddingRight = value;
        invalidate();
    }

    public void setPaddingTop(float value) {
        paddingTop = value;
        invalidate();
    }

    public void setPaddingBottom(float value) {
        paddingBottom = value;
        invalidate();
    }

    public void setCornerRadius(float value) {
        cornerRadius = value;
    }

    public float getCornerRadius() {
        return cornerRadius;
    }

    public void setMinWidth(float value) {
        minWidth = value;
        invalidate();
    }

    public void setMinHeight(float value) {
        minHeight = value;
        invalidate();
    }

    public void setFontStyle(FontStyle value) {
        fontStyle = value;
        invalidate();
    }

    public FontStyle getFontStyle() {
        return fontStyle;
    }

    public void setAlphaProperty(String name) {
        alphaProperty = name;
        invalidate();
    }

    public void setColorProperty(String name) {
        colorProperty = name;
        invalidate();
    }

    public void setDefaultSkin(TextureSkin skin) {
        // Setting the same skin again does nothing, so no extra layout is asked for.
        if (defaultSkin == skin) return;
        if (defaultSkin != null) {
            removeChild(defaultSkin);
        }
        defaultSkin = skin;
        if (skin != null) {
            // The skin goes in as the first child, ahead of any children added before it.
            addChildAt(skin, 0);
        }
        invalidate();
    }

    public TextureSkin getDefaultSkin() {
        return defaultSkin;
    }

    @Override
    protected void doLayout() {
        float w = getWidth();
        float h = getHeight();
        // If the width is unset or below the minimum, the minimum wins unless the paddings are
        // wider. With minWidth 80 and paddings of 12 + 12, the width is 80. A width of 100 is
        // kept.
        if (Float.isNaN(w) || w < minWidth) w = Math.max(minWidth, paddingLeft + paddingRight);
        if (Float.isNaN(h) || h < minHeight) h = Math.max(minHeight, paddingTop + paddingBottom);
        // A changed size invalidates the box again, so the next frame lays it out once more. By
        // then the size is the same, and the layout settles.
        setSize(w, h);
        TextureSkin skin = defaultSkin;
        if (skin == null) return;
        if (getStage() != null) {
            UiManager uiManager = getStage().getUiManager();
            // A property that is missing or of another type leaves the skin's colour as it was.
            if (colorProperty != null && uiManager.getProperty(colorProperty) instanceof Integer) {
                skin.color = (Integer) uiManager.getProperty(colorProperty);
            }
            if (alphaProperty != null && uiManager.getProperty(alphaProperty) instanceof Float) {
                skin.alpha = (Float) uiManager.getProperty(alphaProperty);
            }
        }
        // The skin reads its colour and alpha fields only in setSize, so this call must come after
        // they are set.
        skin.setSize(w, h);
    }
}
