/*
 * Styles ButtonControl instances through an initializer registered for that class, using
 * scale-dependent padding, sizes and fonts. The constructor reads the UI manager's scale, builds
 * both font styles and loads the shared round-rect textures, and the initializer then wraps those
 * textures in a fresh tinted, semi-transparent skin for each button.
 */
package yo.lib.gl.ui.app

import rs.lib.mp.ui.texture.RoundRectTextures
import rs.lib.mp.ui.skin.RoundRectSkin
import rs.lib.mp.ui.control.ButtonControl
import rs.lib.mp.ui.control.Control
import rs.lib.mp.ui.control.TextureSkin
import rs.lib.mp.ui.control.Theme
import yo.lib.gl.ui.UiAssets
import rs.lib.mp.ui.core.UiManager
import rs.lib.mp.display.Padding
import rs.lib.mp.display.text.FontStyle
import app.Constants
import kotlin.math.roundToInt

class SimpleTheme(uiManager: UiManager) : Theme() {
    private var scale = 1f
    private val roundRectSkinTextures: RoundRectTextures

    init {
        // Must be assigned before the font styles below, because the font-size getters read it on
        // every access.
        scale = uiManager.scale
        addInitializer(InitButton(), ButtonControl::class.java)
        smallFontStyle = FontStyle(PRIMARY_FONT_NAME, smallFontSize)
        mediumFontStyle = FontStyle(PRIMARY_FONT_NAME, mediumFontSize)
        // Throws IllegalStateException if the atlas is not loaded or lacks the region, so UiAssets
        // must be ready before the theme is built.
        val uiAtlas = checkNotNull(UiAssets.get().uiAtlas)
        val region = checkNotNull(uiAtlas.getRegion("round-rect"))
        val padding = Padding(12f * scale, 12f * scale, 4 * scale, 5 * scale)
        roundRectSkinTextures = RoundRectTextures(region, padding)
    }



    private fun defaultInitButton(button: ButtonControl) {
        button.setPaddingLeft(4 * scale)
        button.setPaddingRight(4 * scale)
        button.setPaddingTop(8 * scale)
        button.setPaddingBottom(8 * scale)
        button.setCornerRadius(6 * scale)
        button.setMinWidth(42 * scale)
        button.setMinHeight(42 * scale)
        button.setFontStyle(mediumFontStyle)
        button.setAlphaProperty("alpha")
        button.setColorProperty("color")
    }

    /**
     * Recomputed on each read; scale 1.5 gives 27 on a phone and 32 on a tablet or large screen
     * (31.5 rounded up).
     */
    private val mediumFontSize: Int
        get() = if (!Constants.isTablet && !Constants.isLargeScreen) {
            (18 * scale).roundToInt()
        } else {
            (21 * scale).roundToInt()
        }

    /**
     * Scale 1.5 gives 23 on a small screen (22.5 rounded up) and 26 elsewhere (25.5 rounded up).
     */
    private val smallFontSize: Int
        get() = if (Constants.isSmallScreen) {
            (15 * scale).roundToInt()
        } else {
            (17 * scale).roundToInt()
        }

    override fun doDispose() {}
    private inner class InitButton : Initializer() {
        override fun init(control: Control) {
            val button = control as ButtonControl
            button.setFontStyle(smallFontStyle)
            defaultInitButton(button)
            // Each button gets its own skin objects, while all of them share the same round-rect
            // textures.
            val skin = RoundRectSkin(roundRectSkinTextures)
            val textureSkin = TextureSkin(skin)
            textureSkin.name = "skin"
            textureSkin.color = 0x4876A5
            textureSkin.alpha = 0.8f
            textureSkin.shadowAlpha = 0.4f
            button.setDefaultSkin(textureSkin)
        }
    }

    companion object {
        private const val PRIMARY_FONT_NAME = "sans-serif"
    }
}
