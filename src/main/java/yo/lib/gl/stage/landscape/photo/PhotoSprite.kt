/*
 * Renders the photo each frame with a shader picked at init: doInit loads shaders/photo.glsl with
 * the PARALLAX macro only when a parallax or depth texture exists. doRender draws nothing until
 * the photo texture is loaded, and sets the parallax uniforms only once the sway texture is loaded
 * too. Offset, radius, focus and quality are stored by setters and read on the next frame.
 */
package yo.lib.gl.stage.landscape.photo

import android.opengl.GLES20
import app.gfx.GlDisplayObject
import app.texture.BitmapTexture
import app.weather.thunder.LandscapeContext
import rs.lib.mp.ContextHolder
import rs.lib.mp.color.ColorUtils
import rs.lib.mp.gl.StageRenderer
import rs.lib.mp.render.Renderer
import yo.lib.gl.stage.landscape.DepthInfo
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/**
 * Draws the photo of a photo landscape view as one quad of the photo's size. With a parallax map
 * (else the depth map) the photo sways in depth: [setParallaxOffset] shifts near pixels against
 * far ones (in photo pixels), [setParallaxRadius] is the largest sway, by which the photo is
 * enlarged so its edges stay hidden; [parallaxQuality] is the number of refinement steps and
 * [parallaxFocus] the depth that stays still. The parent's colour transform tints the photo.
 */
class PhotoSprite(
    renderer: Renderer,
    private val landscapeContext: LandscapeContext,
    private val depthInfo: DepthInfo?,
    private val photoTexture: BitmapTexture?,
    private val depthTexture: BitmapTexture?,
    private val parallaxTexture: BitmapTexture?
) : GlDisplayObject() {
    var parallaxQuality = -1
    var parallaxFocus = 0f
    private val offset = FloatArray(2)
    private val radius = FloatArray(2)
    /**
     * Allocated on the first drawn frame and reused: four vertices of x, y, u, v floats, 64 bytes.
     */
    private var vertices: FloatBuffer? = null
    private val light = FloatArray(4)
    private val cover = FloatArray(4)

    init {
        this.renderer = renderer as StageRenderer
        name = "photoSprite"
    }

    private val swayTexture: BitmapTexture?
        get() = parallaxTexture ?: depthTexture

    fun setParallaxOffset(x: Float, y: Float) {
        offset[0] = x
        offset[1] = y
    }

    fun setParallaxRadius(x: Float, y: Float) {
        radius[0] = x
        radius[1] = y
    }

    override fun doInit() {
        val macros = if (swayTexture != null) setOf("PARALLAX") else emptySet()
        shader = getRenderer().getShaderManager().load(ContextHolder.getContext(), getRenderer(), "shaders/photo.glsl", macros)
    }

    override fun doRender(concatMatrix: FloatArray) {
        val photo = photoTexture ?: return
        if (!photo.isLoaded) return
        val w = photo.width.toFloat()
        val h = photo.height.toFloat()
        val buffer = vertices ?: ByteBuffer.allocateDirect(4 * 4 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer().also { vertices = it }
        buffer.position(0)
        // Strip order (0,0), (w,0), (0,h), (w,h) gives two triangles, with u and v running 0..1
        // over the photo.
        buffer.put(floatArrayOf(0f, 0f, 0f, 0f, w, 0f, 1f, 0f, 0f, h, 0f, 1f, w, h, 1f, 1f))
        buffer.position(0)

        val program = checkNotNull(shader)
        program.use()
        program.setUniformMatrix4fv("uMVMatrix", concatMatrix, 1)
        val ct = parent?.compositeColorTransform ?: ColorUtils.createTransform()
        val alpha = worldAlpha
        // The first four transform entries, scaled by worldAlpha, become the light multiplier and
        // the next four the cover; at alpha 0.5 both are halved.
        for (i in 0 until 4) {
            light[i] = ct[i] * alpha
            cover[i] = ct[i + 4] * alpha
        }
        program.setUniform4fv("uLight", light, 1)
        program.setUniform4fv("uCover", cover, 1)
        photo.bind(0)
        program.setUniform1i("tex0", 0)
        val sway = swayTexture
        if (sway != null && sway.isLoaded) {
            sway.bind(1)
            program.setUniform1i("tex1", 1)
            val enabled = landscapeContext.isParallaxEnabled()
            // Offsets go to the shader as shares of the photo: 30 px on a 1000 px photo is 0.03.
            // With parallax off the offset is zero but the zoom below stays, so the framing does
            // not jump.
            program.setUniform2fv("uOffset", floatArrayOf(if (enabled) offset[0] / w else 0f, if (enabled) offset[1] / h else 0f), 1)
            // A 50 px radius on a 1000 px wide photo gives 0.9.
            program.setUniform2fv("uZoom", floatArrayOf(1f - 2f * radius[0] / w, 1f - 2f * radius[1] / h), 1)
            val info = depthInfo
            // Without depth info the range is 0 to 1.
            program.setUniform2fv("uDepthRange", floatArrayOf(info?.near ?: 0f, info?.far ?: 1f), 1)
            program.setFloat("uFocus", parallaxFocus)
            // Quality 12 gives 8 steps; -1 or 0 gives DEFAULT_STEPS.
            program.setUniform1i("uSteps", if (parallaxQuality > 0) parallaxQuality.coerceAtMost(8) else DEFAULT_STEPS)
        }
        GLES20.glEnable(GLES20.GL_BLEND)
        // Straight alpha blending lets the mask alpha in the photo show what was drawn behind it.
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        GLES20.glEnableVertexAttribArray(0)
        GLES20.glVertexAttribPointer(0, 4, GLES20.GL_FLOAT, false, 16, buffer)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        GLES20.glDisableVertexAttribArray(0)
        photo.unbind(0)
    }

    companion object {
        private const val DEFAULT_STEPS = 2
    }
}
