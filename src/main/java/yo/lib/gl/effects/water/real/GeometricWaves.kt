/*
 * Renders an animated wave data texture: a shader blends two of 64 loaded animation frames and
 * draws the result into a 256x256 texture through a shared framebuffer. init must run first,
 * because it stores the renderer and framebuffer and creates the target texture. recompileShaders
 * creates the shader on its first call. loadAnimationData starts loading the frames, and a counter
 * tracks them until all are loaded. update then binds a frame pair and draws; before loading
 * completes it still draws, but binds no frames.
 */
package yo.lib.gl.effects.water.real

import android.opengl.GLES20
import rs.lib.mp.display.TextureLoadTask as ImageTask
import app.texture.Texture
import rs.lib.mp.gl.StageRenderer
import rs.lib.mp.gl.shader.FrameBuffer
import rs.lib.mp.gl.shader.Quad
import rs.lib.mp.gl.shader.ShaderProgram
import rs.lib.mp.gl.shader.TextureRegistry
import rs.lib.mp.gl.shader.Vector4 as WindOffset
import rs.lib.mp.display.Rectangle
import rs.lib.mp.ContextHolder

class GeometricWaves {
    private lateinit var renderer: StageRenderer
    private lateinit var fbo: FrameBuffer
    private var isInitialized = false
    private val quad = Quad()
    private lateinit var geoWavesShader: ShaderProgram
    private lateinit var geoWavesData: Texture
    private val geoWavesAnimation = arrayOfNulls<ImageTask>(NUM_GEO_TEXTURES)
    /**
     * Number of frames still pending; zero means every frame loaded, and both loadAnimationData
     * and dispose reset it to 64.
     */
    internal var animationLoadCounter = NUM_GEO_TEXTURES

    fun dispose() {
        val textureRegistry = renderer.textureRegistry
        textureRegistry.release(geoWavesShader)
        for (i in 0 until NUM_GEO_TEXTURES) {
            geoWavesAnimation[i]?.dispose()
            geoWavesAnimation[i] = null
        }
        geoWavesData.release()
        animationLoadCounter = NUM_GEO_TEXTURES
    }

    fun getDataTexture(): Texture {
        return geoWavesData
    }

    fun init(renderer: StageRenderer, fbo: FrameBuffer) {
        this.renderer = renderer
        this.fbo = fbo
        val textureSize = 256
        geoWavesData = Texture(renderer.renderController, textureSize, textureSize, 4, 42, 0)
    }

    fun isLoaded(): Boolean {
        return animationLoadCounter == 0
    }

    fun loadAnimationData(renderer: StageRenderer, path: String) {
        animationLoadCounter = NUM_GEO_TEXTURES
        for (i in 0 until NUM_GEO_TEXTURES) {
            geoWavesAnimation[i]?.dispose()
            val task = renderer.renderController.loadTexture(path + "/anim" + i + ".png", 34)
            // Count down only frames that finished loading successfully
            task.setOnFinishCallbackFun {
                // Ignores callbacks from a task that a later reload replaced in slot i, or from
                // cancelled or failed tasks, so one failed frame keeps isLoaded false.
                if (geoWavesAnimation[i] !== task || task.isCancelled || task.error != null) {
                    return@setOnFinishCallbackFun
                }
                animationLoadCounter--
            }
            geoWavesAnimation[i] = task
        }
    }

    fun recompileShaders(macros: MutableSet<String>) {
        // The first call relies on renderer from init; later calls recompile the existing program
        // with the new macros.
        if (isInitialized) geoWavesShader.compile(macros)
        else {
            val textureRegistry = renderer.textureRegistry
            geoWavesShader = textureRegistry.createShaderProgram(ContextHolder.getContext(), renderer, "water/shaders/geo_waves.glsl", macros)
            isInitialized = true
        }
    }

    fun update(params3: FloatArray, dt: Float, windOffset: WindOffset) {
        val geoWaveResolution = GEO_WAVE_RESOLUTION.toFloat()
        // Pick two consecutive animation frames and the blend factor between them
        val timestamp = dt * geoWaveResolution
        // Example: timestamp 65.28 gives base 1, next 2, t 0.28; timestamp 127.5 gives base 63,
        // next wraps to 0, t 0.5.
        val baseTexture = (Math.floor(timestamp.toDouble()).toFloat().toInt()).rem(NUM_GEO_TEXTURES)
        val nextTexture = (baseTexture + 1).rem(NUM_GEO_TEXTURES)
        val t = timestamp - Math.floor(timestamp.toDouble()).toFloat()
        geoWavesShader.useProgram()
        geoWavesShader.setFloat("geo_frame_time", t)
        geoWavesShader.setVector4("params3", params3, 1)
        geoWavesShader.setVector4("offset", windOffset.data, 1)
        // Frames go to texture units 0 and 1 only once all 64 are loaded; until then the shader
        // samples whatever those units hold.
        if (isLoaded()) {
            val baseTextureTexture = (geoWavesAnimation[baseTexture]?.bitmapTexture ?: throw NullPointerException("null cannot be cast to non-null type rs.lib.android.pixi.Texture")) as Texture
            val nextTextureTexture = (geoWavesAnimation[nextTexture]?.bitmapTexture ?: throw NullPointerException("null cannot be cast to non-null type rs.lib.android.pixi.Texture")) as Texture
            baseTextureTexture.bind(0)
            nextTextureTexture.bind(1)
        }

        fbo.setSize(geoWavesData.width, geoWavesData.height)
        fbo.clear()
        fbo.attachTexture(0, geoWavesData, true)
        // With blending and scissor off, the quad overwrites every texel of the target.
        GLES20.glDisable(GLES20.GL_BLEND)
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST)
        // Full clip-space quad mapped to texture coordinates 0..1.
        quad.draw(Rectangle(-1f, -1f, 2f, 2f), Rectangle(0f, 0f, 1f, 1f))
        fbo.unbind()

        // Mipmaps are rebuilt because the texture content changes on each update.
        geoWavesData.requestMipmapsGeneration()
    }

    companion object {
        private const val NUM_GEO_TEXTURES = 64
        private const val GEO_WAVE_RESOLUTION = 128
    }
}
