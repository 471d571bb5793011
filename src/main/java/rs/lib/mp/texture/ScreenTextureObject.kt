package rs.lib.mp.texture

import app.gfx.ScreenTextureSprite
import rs.lib.mp.display.DisplayContainer
import rs.lib.mp.display.DisplayObject

/**
 * Shows a display object through a screen texture: the content is rendered into the texture and
 * the texture is drawn in its place.
 */
class ScreenTextureObject : DisplayContainer() {
    private val sprite = ScreenTextureSprite()

    init {
        addChild(sprite)
    }

    fun setContent(content: DisplayObject?) {
        sprite.setRenderedChild(content)
    }
}
