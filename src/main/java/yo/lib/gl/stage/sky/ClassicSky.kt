/*
 * Builds all sky layers in its constructor, reading the atlas right after its load task starts; a
 * missing atlas makes construction throw. Children are added bottom to top, so the gradient sheet
 * is drawn first. The sheet's colours come only from updateSheet, which runs on layout, on
 * becoming visible and on sky model changes. The atlas is owned here and disposed with the sky.
 */
package yo.lib.gl.stage.sky

import app.gfx.ColoredQuad
import app.texture.Texture
import app.weather.thunder.LandscapeContext
import rs.lib.mp.color.AlphaColor
import rs.lib.mp.display.TextureAtlas
import rs.lib.mp.display.TextureAtlasLoadTask
import rs.lib.mp.event.DeltaEvent
import yo.lib.gl.stage.sky.clouds.CloudsBox
import yo.lib.gl.stage.sky.clouds.OvercastBox
import yo.lib.gl.stage.sky.lightening.LighteningBox
import yo.lib.gl.stage.sky.rainbow.RainbowBox
import yo.lib.gl.stage.sky.space.MoonBox
import yo.lib.gl.stage.sky.space.SunBox
import yo.lib.gl.stage.sky.star.StarBox

/**
 * The drawn sky: a gradient [sheet] painted from the sky model (it also takes the taps that shoot
 * stars), with the stars, the moon and the sun over it, a rainbow after rain, then the cumulus and horizon clouds, the
 * overcast sheet and the lightning of a thunderstorm. Its art comes from the sky atlas
 * "landscape/sky/classic_sky".
 */
class ClassicSky(context: LandscapeContext) : Sky(context) {
    val sheet = ColoredQuad()
    val atlas: TextureAtlas
    val starBox: StarBox
    val moonBox: MoonBox
    val sunBox: SunBox
    val rainbowBox: RainbowBox
    val cloudsBox: CloudsBox
    val overcastBox: OvercastBox
    val lighteningBox: LighteningBox
    private val tempColor = AlphaColor()

    init {
        name = "ClassicSky"
        val task = TextureAtlasLoadTask(context.renderer, ATLAS_PATH, 1)
        task.start()
        // A null atlas aborts construction, with the task's error in the message.
        atlas = task.getTextureAtlas() ?: throw IllegalStateException("sky atlas not loaded, " + task.error)
        sheet.name = "sheet"
        sheet.isInteractive = true
        addChild(sheet)
        starBox = StarBox(this)
        addChild(starBox)
        moonBox = MoonBox(this)
        addChild(moonBox)
        sunBox = SunBox(this)
        addChild(sunBox)
        rainbowBox = RainbowBox(this)
        addChild(rainbowBox)
        cloudsBox = CloudsBox(this)
        addChild(cloudsBox)
        overcastBox = OvercastBox(this)
        addChild(overcastBox)
        lighteningBox = LighteningBox(this)
        addChild(lighteningBox)
    }

    /**
     * The whole base texture of the sky atlas, not a single region.
     */
    fun getOvercastTexture(): Texture = atlas.baseTexture as Texture

    override fun doLayout() {
        sheet.setSize(width, height)
        layoutExpandChildren()
        updateSheet()
    }

    override fun doContentVisible(visible: Boolean) {
        if (visible) updateSheet()
    }

    override fun doSkyModelChange(e: DeltaEvent) {
        updateSheet()
    }

    private fun updateSheet() {
        // Before the first layout the size is NaN and there is nothing to paint.
        if (width.isNaN() || height.isNaN()) return
        val gradient = model.gradient
        // Top vertices 0 and 1 are set before the bottom is sampled, since both samples are
        // written into tempColor.
        val top = gradient.getColorAt(0f, tempColor)
        sheet.setVertexColor(0, top.color, top.alpha)
        sheet.setVertexColor(1, top.color, top.alpha)
        // The gradient is sampled at y 0 and at the sky's height, so it is measured in the sky's
        // own pixels.
        val bottom = gradient.getColorAt(height, tempColor)
        sheet.setVertexColor(2, bottom.color, bottom.alpha)
        sheet.setVertexColor(3, bottom.color, bottom.alpha)
    }

    override fun doDispose() {
        super.doDispose()
        atlas.dispose()
    }

    companion object {
        const val ATLAS_PATH = "landscape/sky/classic_sky"
    }
}
