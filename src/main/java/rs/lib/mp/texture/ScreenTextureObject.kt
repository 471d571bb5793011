/*
 * Wraps a ScreenTextureSprite as its only initial child. Content, clear colour and texture access
 * are all passed through to the sprite, which does the render-to-texture work.
 */
package rs.lib.mp.texture

import app.gfx.ScreenTextureSprite
import app.texture.Texture
import rs.lib.mp.display.DisplayContainer
import rs.lib.mp.display.DisplayObject

/**
 * Shows a display object through a screen texture: the content is rendered into the texture and
 * the texture is drawn in its place.
 */
class ScreenTextureObject : DisplayContainer() {
    private val sprite = ScreenTextureSprite()

    init {
        // Added at construction, so the sprite joins any stage together with this container.
        addChild(sprite)
    }

    /** The texture the content is rendered into. */
    val renderTexture: Texture
        get() = sprite.getRenderTexture()

    /** False until the texture is made (on the renderer thread, after the object joins a stage). */
    fun hasRenderTexture(): Boolean = sprite.renderTexture != null

    /** The colour (ARGB) the texture is cleared to before the content is drawn. */
    fun setClearColor(color: Long) {
        sprite.setClearColor(color)
    }

    fun setContent(content: DisplayObject?) {
        sprite.setRenderedChild(content)
    }
}
