/*
 * Renders a LandPart's container off-screen into renderTexture through a framebuffer. The
 * constructor sizes the texture and framebuffer to the part's view and builds an orthographic
 * projection in pixel units. Each doRender clears the target to green, swaps its own projection
 * into the stage renderer, draws the container with its world transform, and restores the renderer
 * before unbinding. doDispose releases the framebuffer and the texture.
 */
package yo.lib.gl.stage.landscape.photo

import android.opengl.GLES20
import app.gfx.GlDisplayObject
import rs.lib.mp.display.TransformHelper
import app.texture.Texture
import rs.lib.mp.gl.StageRenderer
import rs.lib.mp.gl.shader.FrameBuffer
import rs.lib.mp.display.MatrixPool
import rs.lib.mp.display.Stage
import yo.lib.gl.stage.landscape.LandPart

class DummyTexturedDob(val photoLand: LandPart): GlDisplayObject() {
    /**
     * Blocks re-entry when drawing the container leads back into this object's own doRender.
     */
    private var isRendering: Boolean = false
    val renderTexture: Texture
    private var projection: FloatArray
    private val contextTransform: FloatArray
    private var fbo: FrameBuffer? = null

    override fun doInit() {
    }

    init {
        projection = MatrixPool.obtainProjection()
        contextTransform = MatrixPool.obtainTransform()
        val stage = photoLand.getStage() ?: throw IllegalStateException("Required value was null.")
        val renderer = stage.renderer as StageRenderer
        val textureManager = renderer.renderController
        val width = photoLand.view.width
        val height = photoLand.view.height
        renderTexture = Texture(textureManager, width, height, 4, 2, 0)
        renderTexture.resize(width, height)
        if (this.fbo == null) {
            this.fbo = FrameBuffer(renderer, width, height)
            this.fbo?.unbind()
        } else {
            this.fbo?.resize(width, height)
        }

        val projection = this.projection
        // Maps pixels to clip space with y flipped: for width 800, x=0 gives -1 and x=800 gives 1;
        // for height 600, y=0 gives 1 and y=600 gives -1.
        projection[0] = 2f / width
        projection[5] = -2f / height
        projection[12] = -1f
        projection[13] = 1f
    }

    override fun doRender(transform: FloatArray) {
        if (isRendering) return
        isRendering = true
        val fbo = fbo ?: throw IllegalStateException("Required value was null.")
        fbo.bind()
        val clearMask = GLES20.GL_COLOR_BUFFER_BIT
        fbo.attachTexture(0, renderTexture, true)
        fbo.checkStatus("DummyTexturedDob.doRender()")
        GLES20.glClearColor(0f, 1f, 0f, 1f)
        GLES20.glClear(clearMask)
        renderer.pause()

        val stage = stage as Stage
        val renderer = stage.renderer as StageRenderer
        // The stage projection is saved so that later on-screen drawing gets it back after this
        // off-screen pass.
        val oldProjectionMatrix = renderer.projectionMatrix
        projection = MatrixPool.obtainProjection()
        val projection = projection
        projection[0] =  2f / renderTexture.width
        projection[5] = -2f / renderTexture.height
        projection[12] = -1f
        projection[13] =  1f
        renderer.projectionMatrix = projection

        val dob = photoLand.getContainer()
        // contextTransform receives the container's world transform and is given to the renderer
        // as its matrix cache only for this one draw.
        TransformHelper.combine(dob.worldTransform, contextTransform)

        renderer.matrixCache = contextTransform
        renderer.stageRoot = null
        renderer.renderObject(dob)
        renderer.matrixCache = null
        renderer.stageRoot = null

        renderer.resume()
        // Restoring happens before the framebuffer is unbound, so the renderer is back in its
        // on-screen state when the pass ends.
        renderer.projectionMatrix = oldProjectionMatrix
        isRendering = false

        fbo.unbind()
    }

    override fun doDispose() {
        fbo?.dispose()
        renderTexture.dispose()
        super.doDispose()
    }

}
