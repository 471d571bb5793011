/*
 * A round-rect background with a black shadow copy that shares its textures. The public colour and
 * alpha fields take effect only at the next setSize, which sizes both parts and positions the
 * shadow.
 */
package rs.lib.mp.ui.control;

import rs.lib.mp.display.DisplayContainer;
import rs.lib.mp.ui.skin.RoundRectSkin;

/**
 * A control's background: the round rect tinted {@link #color} at {@link #alpha}, over a black
 * copy of it shifted down a little at {@link #shadowAlpha} (no shadow when 0).
 */
public class TextureSkin extends DisplayContainer {
    public int color = 0xffffff;
    public float alpha = 1f;
    public float shadowAlpha;
    private final RoundRectSkin skin;
    private final RoundRectSkin shadow;

    public TextureSkin(RoundRectSkin skin) {
        this.skin = skin;
        // The shadow shares the skin's textures and is always black.
        shadow = new RoundRectSkin(skin.textures);
        shadow.setColor(0);
        // The shadow is added first, ahead of the skin.
        addChild(shadow);
        addChild(skin);
    }

    public RoundRectSkin getSkin() {
        return skin;
    }

    public RoundRectSkin getShadow() {
        return shadow;
    }

    public void setSize(float width, float height) {
        skin.setSize(width, height);
        // Colour and alpha are applied here, so changing the fields alone shows nothing until the
        // next setSize.
        skin.setColor(color);
        skin.setAlpha(alpha);
        shadow.setSize(width, height);
        // A bottom padding of 8 shifts the shadow by 2. A padding of 2 would give 0.5, which is
        // raised to 1.
        shadow.setY(Math.max(1f, skin.textures.padding.bottom / 4f));
        shadow.setAlpha(shadowAlpha);
        shadow.setVisible(shadowAlpha > 0f);
    }
}
