/*
 * Builds the sun display object from two atlas textures, a body sprite with a crown sprite above
 * it. Each is pivoted at its centre, so positioning and scaling the container act around the sun's
 * centre. SunBox moves and scales the container and tints both parts through the getters.
 */
package yo.lib.gl.stage.sky.space;

import kotlin.jvm.internal.Intrinsics;

import rs.lib.mp.display.DisplayContainer;
import rs.lib.mp.display.Sprite;
import rs.lib.mp.display.TextureAtlas;

/**
 * Sun sprite, it consists of crown and body pictures
 */
public final class Sun extends DisplayContainer {
    private final Sprite body;
    private final Sprite crown;

    public Sun(TextureAtlas atlas) {
        super();
        Intrinsics.checkNotNullParameter(atlas, "atlas");
        name = "Sun";
        Sprite child = new Sprite(atlas.getTexture("moon_back"), false, 2, null);
        child.setPivotX(child.getWidth() / 2);
        child.setPivotY(child.getHeight() / 2);
        child.setScaleX(1);
        child.setScaleY(1);
        addChild(child);
        body = child;
        Sprite sprite = new Sprite(atlas.getTexture("crown"), false, 2, null);
        sprite.setPivotX(sprite.getWidth() / 2);
        sprite.setPivotY(sprite.getHeight() / 2);
        sprite.setScaleX(1);
        sprite.setScaleX(1);
        addChild(sprite);
        crown = sprite;
    }

    public final Sprite getBody() {
        return body;
    }

    public final Sprite getCrown() {
        return crown;
    }
}
