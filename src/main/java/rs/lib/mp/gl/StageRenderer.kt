/*
 * Implements the GLSurfaceView callbacks that build and draw a Stage on the GL thread.
 * onSurfaceCreated records the context, makes the thread controller and stage once, reads texture
 * limits and sets needsInit. The next onSurfaceChanged then resets render state, replaces the
 * RenderBatch, sets the viewport and projection, sizes the stage and fires the dropped, created
 * and context-restored events. onDrawFrame runs queued before-frame actions, renders the stage
 * through the batch, runs after-frame actions and dispatches frame events, while renderStage paces
 * frames by sleeping and counts fps. In continuous mode a repeating timer raises a redraw flag
 * that makes onDrawFrame skip frames.
 */
package rs.lib.mp.gl

import android.app.ActivityManager
import android.content.Context
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import android.view.WindowManager

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

import rs.lib.mp.gl.RenderBatch
import lib.android.thread.GLThreadController
import lib.android.ui.input.InputHandler
import lib.android.util.SizeFormatter

import rs.lib.mp.ContextHolder
import rs.lib.mp.Diagnostics
import rs.lib.mp.Log2
import rs.lib.mp.display.Stage
import rs.lib.mp.display.DefaultState
import rs.lib.mp.display.DisplayObject
import rs.lib.mp.display.MatrixUtil
import rs.lib.mp.render.Renderer
import rs.lib.mp.display.RenderTarget
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.shader.TextureRegistry
import rs.lib.mp.time.RepeatTimer

open class StageRenderer constructor(name: String, glSurfaceView: GLSurfaceView, stageFactory: Stage.Factory) : Renderer(name), GLSurfaceView.Renderer {
    private val glSurfaceView: GLSurfaceView
    /**
     * Also serves as the DefaultState returned by getDefaultState; renderStage starts its frame,
     * resetRenderState resets it and dispose2 disposes it.
     */
    val renderController: TextureManager
    val textureRegistry: TextureRegistry
    /**
     * Orthographic projection filled by setViewport, which writes only entries 0, 5, 12 and 13;
     * the other entries stay as MatrixUtil.create() made them.
     */
    var projectionMatrix: FloatArray
    /**
     * Target frames per second for the renderer. Default is 50 FPS.
     * Setting it updates the frame interval used to limit the frame rate.
     */
    var targetFps = 50
        set(value) {
            // An equal value returns early, so the interval is recomputed only on a change; for
            // example, 60 gives (1000 / 60).toLong() = 16 ms.
            if (field == value) {
                return
            }
            field = value
            frameIntervalMs = (1000.0f / value).toLong()
        }
    /**
     * Set by each onSurfaceCreated; the next onSurfaceChanged does the full setup once and clears
     * it.
     */
    private var needsInit = true
    private val timer: RepeatTimer
    private val frameListener: EventListener<Event>
    private var lastMeasureTime = -1L

    /**
     * OpenGL version code, 2 or 3.
     */
    var glVersionCode = 2// tells if it is OpenGL 2, 3
        private set

    /**
     * Reports rooted when the build tags contain "test-keys", when Superuser.apk exists in
     * /system/app, or when tryExec manages to start the which command; the result only feeds a log
     * line.
     */
    private fun isRooted(): Boolean {
        val buildTags = Build.TAGS
        if (buildTags != null && buildTags.contains("test-keys")) {
            return true
        }
        try {
            if (File("/system/app/Superuser.apk").exists()) {
                return true
            }
        } catch (ignored: Exception) {
        }
        return tryExec("/system/xbin/which su")
    }

    /**
     * Calls glGetString, so it has to run on the GL thread with a current context, as it does from
     * onSurfaceCreated.
     */
    private fun logDeviceInfo() {
        val context = ContextHolder.getContext()
        Log2.info("========= Device info =========")
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val mi = ActivityManager.MemoryInfo()
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        activityManager.getMemoryInfo(mi)

        // Android version and API level
        val androidVer = Build.VERSION.RELEASE
        val arch = System.getProperty("os.arch")
        val api = Build.VERSION.SDK_INT
        Log2.info("Android $androidVer $arch (sdk:$api)")

        // Kernel
        Log2.info("Kernel: ${System.getProperty("os.name")} ${System.getProperty("os.version")}")

        // Root
        val rooted = if (isRooted()) "yes" else "no"
        Log2.info("Rooted: $rooted")

        // Device
        Log2.info("Device: ${Build.MANUFACTURER} ${Build.MODEL}")

        // CPU info
        Log2.info("CPU: ${readCpuInfo()}")

        // GPU and OpenGL
        Log2.info(
            "GPU: ${GLES20.glGetString(GLES20.GL_VENDOR)} ${
                GLES20.glGetString(
                    GLES20.GL_RENDERER
                )
            }"
        )

        // Display
        Log2.info("Display: ${wm.defaultDisplay.width}x${wm.defaultDisplay.height}")

        // RAM
        val ram = SizeFormatter.formatBytes(mi.availMem) + " / " + SizeFormatter.formatBytes(mi.totalMem)
        Log2.info("RAM: $ram")
        // BatteryManager.getIntProperty and PowerManager.isPowerSaveMode need API 21, so older
        // devices skip the battery line.
        if (api >= 21) {
            val power = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            val bm = context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
            val pct = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
            val powerSave = if (power.isPowerSaveMode) "yes" else "no"
            Log2.info("Battery: $pct% Safe mode:$powerSave")
        }
        Log2.info("========= Render info =========")
        val rendererStr = GLES20.glGetString(GLES20.GL_VERSION)
        Log2.info(rendererStr)

        val vendor = GLES20.glGetString(GLES20.GL_SHADING_LANGUAGE_VERSION)
        Log2.info(vendor)
        // onSurfaceCreated sets glVersionCode before calling this method, so a context detected as
        // 3 logs no extension lines.
        if (glVersionCode == 2) {
            // 3D textures support
            val extensions = GLES20.glGetString(GLES20.GL_EXTENSIONS) ?: ""
            val support3D = if (extensions.contains("texture3D")
                || extensions.contains("texture_3D")
            ) "yes" else "no"
            Log2.info("3D textures: $support3D")

            // Instancing support
            val supportInstancing =
                if (extensions.contains("EXT_draw_instanced")) "yes" else "no"
            Log2.info("Instancing: $supportInstancing")
        }
        Log2.info("============= App =============")
        val pkgInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        val now = SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault()).format(Date())
        Log2.info("Version: " + pkgInfo.versionName)
        Log2.info("System time: $now")
        Log2.info("===============================")
    }

    fun getGlSurfaceView(): GLSurfaceView {
        return glSurfaceView
    }

    var height: Int = 0
        private set
    /**
     * Frames counted in the current window of about one second; renderStage copies this count into
     * fps when frameMs reaches 1000.
     */
    private var frameCount = 0
    var fps = 0
        private set
    private val sizeChangedEvent = EventDispatcher<Any>()

    fun getSizeChangedEvent(): EventDispatcher<Any> {
        return sizeChangedEvent
    }

    /**
     * Render batch, created on first use.
     */
    private var renderBatch: RenderBatch? = null
    val batchSize: Int
        get() {
            return getRenderBatch().getBatchSize()
        }
    /**
     * When true, onDrawFrame starts the timer, whose tick sets redrawPending through
     * frameListener.
     */
    private var continuous = false
    private var redrawPending = false
    /**
     * Pause between frames used by renderStage. Only the targetFps setter computes it, so it stays
     * 0 (no sleeping) until targetFps is assigned a different value.
     */
    private var frameIntervalMs: Long = 0L
    /**
     * Zero means no frame has been timed yet, so the first renderStage only records the time.
     */
    private var lastFrameTime = 0L
    var width = 0
        private set

    @JvmField
    var createdEvent = EventDispatcher<Any>()

    @JvmField
    var droppedEvent = EventDispatcher<Any>()

    @JvmField
    var frameSkippedEvent = EventDispatcher<Any>()

    @JvmField
    var frameEvent = EventDispatcher<Any>()

    /**
     * Creates the batch on first use; onSurfaceChanged replaces it after each new surface, and
     * dispose2 nulls it so the next call makes another.
     */
    private fun getRenderBatch(): RenderBatch {
        val renderBatch = this.renderBatch ?: RenderBatch(this)
        this.renderBatch = renderBatch
        return renderBatch
    }

    /**
     * Counts success as being able to start the process; its output and exit code are not read.
     */
    private fun tryExec(command: String): Boolean {
        return try {
            val process = Runtime.getRuntime().exec(command)
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Counts lines starting with "processor" and takes the text after the colon on a "Hardware"
     * line; for example, eight processor lines and "Hardware : Foo" give "Foo (8 cores)", and a
     * missing file gives "unknown".
     */
    @Throws(FileNotFoundException::class)
    private fun readCpuInfo(): String {
        var model = "unknown"
        var cores = 0
        val file = File("/proc/cpuinfo")
        if (file.exists()) {
            FileInputStream(file).reader().buffered().forEachLine { line ->
                // Count the cores and take the hardware name
                if (line.startsWith("processor")) {
                    cores++
                } else if (line.startsWith("Hardware")) {
                    model = line.substringAfter(':').trim()
                }
            }
        }
        if (cores > 0) {
            model = model + " (" + cores + " cores)"
        }
        return model
    }

    private val stageFactory: Stage.Factory

    @JvmField
    var stage: Stage? = null
    /**
     * Throws IllegalStateException before the first onSurfaceCreated or after dispose2; findStage
     * is the null-returning form.
     */
    override fun getStage(): Stage {
        return checkNotNull(stage)
    }

    /** Dispatched once the surface of a new GL context is set up, after an earlier one was lost. */
    val onContextRestored = EventDispatcher<Any>()
    /**
     * Set by onSurfaceCreated when a context was already recorded, and cleared by the next
     * onSurfaceChanged when it dispatches onContextRestored.
     */
    private var contextRestorePending = false

    /** The stage, or null before it is made and after dispose. */
    fun findStage(): Stage? = stage

    fun threadController(): GLThreadController = getThreadController()

    override fun getDefaultState(): DefaultState {
        return renderController
    }

    override fun isContinuous(): Boolean {
        return glSurfaceView.getRenderMode() == GLSurfaceView.RENDERMODE_WHEN_DIRTY
    }

    /** While disabled, frames draw nothing (for example while a landscape host goes away). */
    var isEnabled = true
        private set

    fun setEnabled(value: Boolean) {
        isEnabled = value
    }

    override fun onDrawFrame(gl: GL10?) {
        // Nothing draws while the thread controller is suspended or the renderer is disabled; past
        // those checks, a missing stage throws.
        if (getThreadController().isSuspended()) return
        if (!isEnabled) return

        val stage = checkNotNull(this.stage)

        // Start the timer while continuous mode is on
        if (continuous && !redrawPending && !timer.isRunning()) {
            timer.reset()
            timer.start()
        }

        // Skip rendering once the timer has fired
        if (redrawPending) {
            frameSkippedEvent.dispatch(null)
            return
        }

        // Runs only the n actions present at the start, then removes exactly those n. Actions
        // queued while they run sit after index n and are kept for the next frame.
        getBeforeFrameQueue().let {
            val n: Int = it.size
            if (n != 0) {
                for (i in 0 until n) {
                    it[i].invoke()
                }
                it.subList(0, n).clear()
            }
        }

        renderStage(stage)

        // Same pattern, run after the stage has been drawn and flushed.
        getAfterFrameQueue().let {
            val n: Int = it.size
            if (n != 0) {
                for (i in 0 until n) {
                    it[i].invoke()
                }
                it.subList(0, n).clear()
            }
        }

        frameEvent.dispatch(null)

        // isContinuous is true while the view's render mode is RENDERMODE_WHEN_DIRTY, and only
        // then is afterFrameEvent dispatched.
        if (isContinuous()) {
            getAfterFrameEvent().dispatch(null)
        }
    }

    override fun onSurfaceChanged(arg0: GL10, newWidth: Int, newHeight: Int) {
        val stage = checkNotNull(this.stage)
        // droppedEvent fires before the old batch is disposed, so listeners can still release
        // their objects. createdEvent fires after the new batch and viewport exist, so listeners
        // see the current width and height.
        if (needsInit) {
            needsInit = false
            resetRenderState()

            // Dispatch dropped event
            droppedEvent.dispatch(Event("dropped"))
            renderBatch?.dispose()
            renderBatch = RenderBatch(this)
            setViewport(newWidth, newHeight)
            // Dispatch created event
            createdEvent.dispatch(Event("created"))
            stage.setSize(newWidth, newHeight)
            if (contextRestorePending) {
                contextRestorePending = false
                onContextRestored.dispatch(null)
            }
            return
        }
        // Later size changes only update the viewport and stage; setViewport ignores an unchanged
        // size.
        setViewport(newWidth, newHeight)
        // Ensure the renderer and stage are aware of the new size
        stage.setSize(newWidth, newHeight)
    }

    override fun onSurfaceCreated(gl: GL10, arg1: EGLConfig) {
        // A non-null gl means an earlier context existed, so this call reports it and sets
        // contextRestorePending. The registry is cleared because objects of a lost GL context
        // cannot be reused.
        if (this.gl != null) Diagnostics.report(IllegalStateException("glContext lost"))
        contextRestorePending = this.gl != null
        textureRegistry.clear()
        this.gl = gl
        // The thread controller and stage are made only once and survive later contexts.
        if (!isThreadControllerOwner()) {
            setThreadController(GLThreadController(glSurfaceView))
            setThreadControllerOwner(true)
        }
        if (stage == null) {
            stage = stageFactory.create(this)
            stage!!.renderer = this
        }
        needsInit = true
        val floatBuffer = FloatArray(1)
        // 34047 is GL_MAX_TEXTURE_MAX_ANISOTROPY_EXT
        GLES20.glGetFloatv(34047, floatBuffer, 0)
        // Capped at 8; for example, a reported 16 becomes 8.
        setMaxAnisotropy(floatBuffer[0].toInt().coerceAtMost(8))
        val buffer = IntArray(1)
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, buffer, 0)
        setMaxTextureSize(buffer[0])
        val version = GLES20.glGetString(GLES20.GL_VERSION) ?: ""
        // Any version string without "2.0" counts as 3; "OpenGL ES 3.2 ..." gives 3 and "OpenGL ES
        // 2.0 ..." gives 2.
        glVersionCode = if (!version.contains("2.0")) 3 else 2
        logDeviceInfo()
    }

    fun onReady() {
    }

    /**
     * Disposes of resources used by this renderer.
     */
    fun dispose2() {
        // The frame listener is removed first so timer ticks stop requesting redraws. The stage
        // and batch are then disposed and nulled, and the thread controller is disposed only if
        // this renderer created it.
        Log2.info("PixiRenderer.dispose()")
        setDisposed(true)
        timer.onTick.remove(frameListener)

        this.stage.let {
            if (it != null) {
                it.dispose()
                this.stage = null
            }
        }

        renderBatch?.let {
            it.dispose()
            renderBatch = null
        }

        renderController.dispose()
        textureRegistry.clear()

        if (isThreadControllerOwner()) {
            getThreadController().dispose()
        }
    }

    fun pause() {
        // The flag is only stored; nothing in this class reads it.
        isPaused = true
    }

    /**
     * Clears the paused flag.
     */
    fun resume() {
        isPaused = false
    }

    /** The shader cache, under the name that effects use. */
    fun getShaderManager(): TextureRegistry {
        return textureRegistry
    }

    val width2: Int
        get() = width

    val height2: Int
        get() = height

    /** Draws one display object now (for example into a frame buffer). */
    fun render(dob: DisplayObject) {
        renderObject(dob)
    }

    val usedMemoryMb: Double
        get() = (renderController.getUsedMemory() / 1024).toDouble() / 1024.0
    val drawCallCount: Int
        get() = getRenderBatch().getDrawCallCount()

    /**
     * Resets the render state.
     */
    fun resetRenderState() {
        renderController.resetState()
    }

    /**
     * Indicates if the renderer has been paused.
     */
    var isPaused = false
        private set

    init {
        renderController = TextureManager(this)
        textureRegistry = TextureRegistry()
        projectionMatrix = MatrixUtil.create()
        this.stageFactory = stageFactory
        timer = RepeatTimer(2000L, 1)
        this.glSurfaceView = glSurfaceView
        // Each timer tick sets redrawPending; the listener is attached here and detached in
        // dispose2.
        frameListener = object : EventListener<Event> {
            override fun onEvent(event: Event?) {
                setFrameRequested(true)
            }
        }
        timer.onTick.add(frameListener)
    }

    /**
     * Indicates if the renderer OpenGL context has been initialized.
     */
    fun isGlContextReady() : Boolean {
        return gl != null
    }

    fun setFrameRequested(value: Boolean) {
        // True makes every onDrawFrame dispatch frameSkippedEvent and return without drawing,
        // until a call with false or setContinuous(false) clears it.
        redrawPending = value
    }

    /**
     * Turns continuous mode on or off; turning it off clears a pending redraw and stops the timer.
     */
    fun setContinuous(value: Boolean) {
        if (!value) {
            redrawPending = false
            timer.stop()
        }
        // Turning the mode on only sets the flag; the timer starts on the next onDrawFrame.
        continuous = value
    }

    companion object {
    }

    /**
     * Renders a DisplayObject
     */
    fun renderObject(dob: DisplayObject) {
        getRenderBatch().let {
            // The flush runs even when the object is not world-visible, so anything already
            // batched is still drawn.
            if (dob.isWorldVisible()) it.render(dob)
            it.flush()
        }
    }

    var gl: GL10? = null
        get() = field
        set(value) { field = value }

    lateinit var currentMatrix: FloatArray

    lateinit var renderTarget: RenderTarget

    private var frameMs = 0

    /**
     * Renders a single stage frame (without clearing the canvas).
     */
    fun renderStage(stage: Stage) {
        // The texture frame starts and world transforms update before the batch draws, and the
        // viewport is set to the size last stored by setViewport.
        renderController.startFrame();
        stage.updateTransform();
        GLES20.glViewport(0, 0, width, height)

        getRenderBatch().let {
            it.startFrame()
            it.render(stage)
            it.flush()
        }
        // Implement frame rate limiting to avoid rendering too frequently
        var currentTime = System.currentTimeMillis()
        if (lastFrameTime == 0L) {
            lastFrameTime = currentTime
        } else {
            var deltaTime = currentTime - lastFrameTime
            if (deltaTime < 0) {
                deltaTime = 0
            }
            // If we're rendering faster than the interval, wait a bit
            if (deltaTime < frameIntervalMs) {
                try {
                    Thread.sleep(frameIntervalMs - deltaTime)
                    currentTime = System.currentTimeMillis()
                    deltaTime = currentTime - lastFrameTime
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }
            }
            lastFrameTime = currentTime

            frameMs += deltaTime.toInt()
            // At a steady 20 ms, frameMs reaches 1000 after 50 counted frames. frameCount is
            // incremented after the check, so the first window reports 49 and later windows report
            // 50.
            if (frameMs >= 1000) {
                fps = frameCount
                frameCount = 0
                frameMs = 0
            }
            frameCount++
        }
        getThreadController().afterFrame()
    }

    /**
     * Sets the viewport size and updates the projection matrix.
     */
    fun setViewport(newWidth: Int, newHeight: Int) {
        // Don't resize if the size hasn't changed
        if (width == newWidth && height == newHeight) {
            return
        }

        width = newWidth
        height = newHeight

        // Update the projection matrix for the new size
        val m: FloatArray = projectionMatrix
        // With width 800, m[0] = 0.0025 and m[12] = -1 map x from 0..800 to -1..1. With height
        // 600, m[5] = -1/300 and m[13] = 1 map y 0 to 1 and 600 to -1, so y grows downward.
        m[0] = 2.0f / width
        m[5] = -2f / height
        m[12] = -1f
        m[13] = 1f

        // Dispatched only on a real size change, after the projection matrix is updated.
        sizeChangedEvent.dispatch(null)
    }

    fun setInputHandler(value: InputHandler?) {
        // The handler is only stored; nothing in this class reads it.
        inputHandler = value
    }

    private var inputHandler: InputHandler? = null
}
