/*
 * Simulates water ripples on the GPU over a size×size grid, driven either by rain or by touch
 * wakepoints. init loads the shaders and allocates three textures. update renders a full-screen
 * quad from one state texture into the other, swapping the two by step parity, then derives a
 * normal texture from the new state. onTouch projects screen points into texture space and stores
 * them in wakepoints, and update passes up to two moved wakepoints to the shader each frame.
 */
package yo.lib.gl.effects.water.real

import app.texture.Texture
import rs.lib.mp.display.Point
import rs.lib.mp.display.Rectangle
import rs.lib.mp.gl.shader.FrameBuffer as Framebuffer
import rs.lib.mp.gl.shader.Quad as ScreenQuad
import rs.lib.mp.gl.shader.ShaderProgram
import rs.lib.mp.gl.shader.Vector2
import rs.lib.mp.gl.shader.Vector3
import rs.lib.mp.gl.shader.Vector4
import rs.lib.mp.gl.StageRenderer
import rs.lib.mp.math.MathUtil
import kotlin.math.min
import rs.lib.mp.ContextHolder

class InteractiveRipple() {
	enum class Type {
		RAIN, TOUCH
	}
	private val quad = ScreenQuad()
	private lateinit var fbo: Framebuffer
	private var size: Int = 256
	private lateinit var interactiveData: Array<Texture>
	private lateinit var interactiveShaders: Array<ShaderProgram>
	private lateinit var type: Type
	private var clampedCoords: Boolean = false

	/**
	 * Its parity picks which state texture is read and which is written, and zero marks the first
	 * frame for is_init.
	 */
	private var step: Int = 0
	var scale = 1f
	var speed = 1f
	var damping = 0.98f
	var offset = Vector2(0f)
	var rainIntensity: Float = DEFAULT_COORDS

	private lateinit var renderer: StageRenderer
	/**
	 * A position in the map's iteration order, not a key; it becomes -1 after a scan that finds
	 * nothing, so the next scan restarts at 0.
	 */
	private var currentWakepoint: Int = 0
	private var nextWakepointID: Int = 0
	/**
	 * xy holds the latest position and zw the one last handed out. mutableMapOf keeps insertion
	 * order, which the round-robin scan relies on.
	 */
	private val wakePoints = mutableMapOf<Int, Vector4>()

	private fun convertTouchToTexCoords(layer: WaterLayer, p: Point): Vector2 {
		// Maps p from 0..1 to -1..1, then intersects the rotated view ray with the plane y = 0,
		// seen from an eye at height params[0].
		val p2 = Vector2(p.x * 2 - 1f, p.y * 2 - 1f)
		p2.x = p2.x * (layer.resolution.get(2) * 0.5f);
		val rd = Vector3(p2.x, -p2.y, layer.params2[0])
		rd.set(rd.copy().transform(layer.rot))
		var viewPlaneEye = Vector3(0f, layer.params[0], -ORI_Z)
		rd.normalize()

		// intersect the view ray with the water plane and take its horizontal coordinates
		val uvw = viewPlaneEye.xz().subtract(rd.xz().multiply(viewPlaneEye.y / rd.y)).multiply(-scale)
		uvw.x = uvw.x - (offset.x - 1f)
		uvw.y = uvw.y + offset.y
		if (clampedCoords) {
			uvw.x = MathUtil.clamp(uvw.x, 0f, 1f)
			uvw.y = MathUtil.clamp(uvw.y, 0f, 1f)
		} else {
			uvw.x = MathUtil.wrap(uvw.x, 1f)
			uvw.y = MathUtil.wrap(uvw.y, 1f)
		}

		return uvw
	}

	fun dispose() {
		renderer.textureRegistry.releaseShader(interactiveShaders[0]);
		renderer.textureRegistry.releaseShader(interactiveShaders[1]);
		renderer.textureRegistry.releaseShader(interactiveShaders[2]);
		interactiveData[0].release();
		interactiveData[1].release();
		interactiveData[2].release();
	}

	/**
	 * Casts the same ray that convertTouchToTexCoords builds for p = (0.5, 1). With this result as
	 * offset, the -scale * deltaY term cancels, so that screen point maps to y = 1 before clamping
	 * or wrapping.
	 */
	fun getBestTextureOffset(water:WaterLayer):Vector2 {
		val viewPlaneEye = Vector3(0f, -1f, water.params2[0])
		viewPlaneEye.set(viewPlaneEye.copy().transform(water.rot))
		val intersectionEye = Vector3(0f, water.params[0], - ORI_Z)
		viewPlaneEye.normalize()
		val t = (intersectionEye.y / viewPlaneEye.y)
		val deltaY = intersectionEye.z - t * viewPlaneEye.z
		return Vector2(HORIZONTAL_STRETCH, deltaY * scale + 1)
	}

	/**
	 * Finds a wakepoint whose xy differs from zw, starting one past the previous position and
	 * wrapping around. With three wakepoints and currentWakepoint 1 it checks 2, 0, 1. It needs at
	 * least one wakepoint, because the map size is the modulus.
	 */
	fun getNextWakepoint(): Vector4 {

		var i = 0
		var newCurrent: Int = -1
		var result = Vector4(DEFAULT_COORDS)
		currentWakepoint = ((currentWakepoint + 1) % wakePoints.size)
		for ((_, w) in wakePoints) {
			if (i >= currentWakepoint) {
				if (w.xy != w.zw) {
					result = w
					newCurrent = i
					break
				}
			}
			i++
		}

		if (newCurrent == -1) {
			i = 0
			for ((_, w) in wakePoints) {
				if (i < currentWakepoint) {
					if (w.xy != w.zw) {
						result = w
						newCurrent = i
						break
					}
				}
				i++
			}
		}

		// The copy keeps the old zw for the caller, while the stored point is marked consumed. If
		// no wakepoint moved, the result is a fresh DEFAULT_COORDS vector.
		val copy = result.copy()


		currentWakepoint = newCurrent
		result.zw = result.xy

		return copy
	}

	fun getNormalTexture(): Texture {
		return interactiveData[2]
	}

	fun init(renderer: StageRenderer, fbo: Framebuffer, size: Int, clampedCoords: Boolean, type: Type) {
		this.renderer = renderer
		this.fbo = fbo
		this.size = size
		this.clampedCoords = clampedCoords
		this.type = type
		val modules = setOf<String>(if (type == Type.TOUCH) "TOUCH" else "RAIN")

		interactiveShaders = arrayOf(
			renderer.textureRegistry.loadShader(ContextHolder.getContext(), renderer, "water/shaders/interactive_spring.glsl", modules),
			renderer.textureRegistry.loadShader(ContextHolder.getContext(), renderer, "water/shaders/interactive_liquid.glsl", modules),
			renderer.textureRegistry.loadShader(ContextHolder.getContext(), renderer, "water/shaders/interactive_normals.glsl", modules)
		)

		var wrap = if (clampedCoords) 0 else 32

		// Textures 0 and 1 share parameters so they can swap roles; texture 2 receives normals.
		interactiveData = arrayOf(
			Texture(renderer.renderController, size, size, 2, 2 or wrap, 2),
			Texture(renderer.renderController, size, size, 2, 2 or wrap, 2),
			Texture(renderer.renderController, size, size, 4, 0x1c or wrap, 0)
		)
	}

	fun onTouch(water: WaterLayer, p: Point, pointerIndex: Int) {
		val w = wakePoints[pointerIndex]
		if (w != null && pointerIndex >= 0 && water.isInitialized) {
			val newPos = convertTouchToTexCoords(water, p)
			// A wakepoint still at its default gets both halves set, so its first stroke starts at
			// the touch itself.
			if (w == Vector4(DEFAULT_COORDS)) {
				w.xy = newPos
				w.zw = newPos
			} else {
				w.xy = newPos
			}
		}
	}

	fun registerWakepoint(): Int {
		val v = Vector4(DEFAULT_COORDS)
		val key = nextWakepointID
		wakePoints[key] = v
		nextWakepointID++
		return key
	}

	fun unregisterWakepoint(id: Int) {
		wakePoints.remove(id)
	}

	fun update(dt: Float, t: Float) {

		val dample_i = step % 2
		val dample_o = (step + 1) % 2



		// For example, dt = 1/160 at speed 1 gives 0.5, and its square root 0.707 fills the second
		// slot; min caps long frames at 1.
		val dampleSpeed = min(INTERACTIVE_TIME_SPEED * dt * speed, 1f)
		fbo.resize(size, size)
		interactiveShaders[1].use()

		interactiveShaders[1].setUniform4fv("params0", floatArrayOf(size.toFloat(), size.toFloat(), t, rainIntensity), 1)

		if (type == Type.TOUCH && !wakePoints.isEmpty()) {
			// Scales 0..1 to texels, so 0.5 on a 256 grid becomes 128.
			val wp0 = getNextWakepoint().multiply(Vector4(size.toFloat()))
			val wp1 = getNextWakepoint().multiply(Vector4(size.toFloat()))
			interactiveShaders[1].setUniform4fv("touch0", wp0.toFloatArray(), 1)
			interactiveShaders[1].setUniform4fv("touch1", wp1.toFloatArray(), 1)
		}

		val damp = floatArrayOf(
			dampleSpeed,
			Math.sqrt(dampleSpeed.toDouble()).toFloat(), // non-linear speed
			damping,
			0f
		)

		interactiveShaders[1].setUniform4fv("dt", damp, 1)

		interactiveShaders[1].setUniform1i("is_init", if (step == 0) 1 else 0)
		fbo.bind()
		// Reads the previous state on unit 0 and writes the next state into the other ping-pong
		// texture.
		fbo.attachTexture(0, interactiveData[dample_o], true)
		interactiveData[dample_i].bind(0)

		quad.draw(Rectangle(-1f, -1f, 2f, 2f), Rectangle(0f, 0f, 1f, 1f))
		fbo.unbind()

		interactiveShaders[2].use()
		interactiveShaders[2].setUniform2fv("resolution", floatArrayOf(size.toFloat(), size.toFloat()), 1)
		fbo.bind()
		fbo.attachTexture(0, interactiveData[2], true)
		interactiveData[dample_o].bind(1)
		quad.draw(Rectangle(-1f, -1f, 2f, 2f), Rectangle(0f, 0f, 1f, 1f))
		fbo.unbind()

		interactiveData[2].requestMipmapsGeneration()

		// Flipping parity makes this frame's output the next frame's input.
		step++
	}

	companion object {
		private const val INTERACTIVE_TIME_SPEED: Float = 80f
		private const val ORI_Z: Float = 3f
		private const val HORIZONTAL_STRETCH: Float = 0.5f
		private const val DEFAULT_COORDS = -100f
	}

}
