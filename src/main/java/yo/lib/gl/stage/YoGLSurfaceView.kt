/*
 * A GLSurfaceView that hosts a StageRenderer, chooses EGL settings when it is built, and turns
 * Android touches into stage, scroll and scale events run on the GL thread through queueEvent.
 * onTouchEvent first records the touch in currentGlEvent and then feeds the gesture detectors,
 * whose callbacks need that field to be set. The renderer's created event marks the surface as
 * ready and calls doGlSurfaceCreated, and its pause event pauses the view. Pause and resume also
 * depend on Log2.isSuspended and isSuperPause.
 */
package yo.lib.gl.stage

import android.content.Context
import android.opengl.GLSurfaceView
import android.os.Build
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import androidx.core.view.GestureDetectorCompat
import rs.lib.mp.Log2
import rs.lib.mp.event.Signal
import rs.lib.mp.thread.ThreadController
import app.gfx.TouchEvent
import rs.lib.mp.Config
import rs.lib.mp.Mp
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.StageRenderer
import rs.lib.mp.display.PointerEvent
import rs.lib.mp.display.GlScaleEvent
import rs.lib.mp.display.GlScrollEvent
import rs.lib.mp.display.Stage
abstract class YoGLSurfaceView(val c: Context) : GLSurfaceView(c) {
    /**
     * Holds the latest touch from onTouchEvent. The gesture callbacks call checkNotNull on it, so
     * it must be set before the detectors get the event.
     */
    private var currentGlEvent: PointerEvent? = null
    var isPaused: Boolean = false
        private set
    @JvmField
    var isSurfaceCreated: Boolean = false
    @JvmField
    val onSurfaceCreated = Signal<Event>()
    @JvmField
    internal var isSuperPause: Boolean = false
    @JvmField
    val onGlTouch = EventDispatcher<PointerEvent>()
    val onGlScroll = EventDispatcher<GlScrollEvent>()
    val onGlScale = EventDispatcher<GlScaleEvent>()
    @JvmField
    val renderer = StageRenderer("app", this) { Stage() }
    val threadController: ThreadController
        get() = renderer.getThreadController()

    protected val stage: Stage
        get() = renderer.stage as Stage

    private val simpleGestureDetector = GestureDetectorCompat(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onScroll(event: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            val time = System.currentTimeMillis()
            // Copies are made because the platform may reuse the originals after this callback.
            // The copies are recycled in the queued block after dispatch on the GL thread.
            val event1 = MotionEvent.obtain(event)
            val event2 = MotionEvent.obtain(e2)
            val e = GlScrollEvent(checkNotNull(currentGlEvent), TouchEvent(event1, time), TouchEvent(event2, time), distanceX, distanceY)
            queueEvent {
                onGlScroll.dispatch(e)
                event1.recycle()
                event2.recycle()
            }
            return true
        }
    })

    private val scaleGestureDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.OnScaleGestureListener {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // The last argument is 0 here, 1 in onScaleBegin and 2 in onScaleEnd, so listeners can
            // tell which callback sent the event.
            val e = GlScaleEvent(checkNotNull(currentGlEvent), detector.focusX, detector.focusY, detector.scaleFactor, 0)
            queueEvent { onGlScale.dispatch(e) }
            return true
        }

        override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
            val e = GlScaleEvent(checkNotNull(currentGlEvent), detector.focusX, detector.focusY, detector.scaleFactor, 1)
            queueEvent { onGlScale.dispatch(e) }
            return true
        }

        override fun onScaleEnd(detector: ScaleGestureDetector) {
            val e = GlScaleEvent(checkNotNull(currentGlEvent), detector.focusX, detector.focusY, detector.scaleFactor, 2)
            queueEvent { onGlScale.dispatch(e) }
        }
    })

    private val onGlSurfaceCreatedHandler = object : EventListener<Any> {
        override fun onEvent(value: Any?) {
            isSurfaceCreated = true
            doGlSurfaceCreated()
            onSurfaceCreated.dispatch(Event("created"))
        }
    }

    private val onPausedRender = object : EventListener<Any> {
        override fun onEvent(value: Any?) {
            // Calls GLSurfaceView.onPause directly on the main thread. This skips this class's
            // override, so isPaused stays unchanged.
            ThreadController.main().post {
                isSuperPause = true
                super@YoGLSurfaceView.onPause()
            }
        }
    }

    init {
        val sdk = Build.VERSION.SDK_INT
        // Applies only to SDK 19 models whose name starts with that prefix. Both branches request
        // ES 2, but those models get no ContextFactory.
        val samsungTab = sdk == 19 && Build.MODEL.indexOf("Samsung Galaxy Tab") == 0
        if (sdk > 18 && !samsungTab) {
            setEGLContextClientVersion(2)
            setEGLContextFactory(ContextFactory())
        } else {
            setEGLContextClientVersion(2)
        }

        renderer.pauseEvent.add(onPausedRender)
        renderer.createdEvent.add(onGlSurfaceCreatedHandler)

        try {
            // Asks for 8 bits per RGBA channel and a stencil size of 1. Only this model gets a
            // 16-bit depth buffer. If this fails, the error is logged and the default chooser
            // stays in place.
            if (Build.MODEL == "Impress Cube") {
                super.setEGLConfigChooser(8, 8, 8, 8, 16, 1)
            } else {
                super.setEGLConfigChooser(8, 8, 8, 8, 0, 1)
            }
        } catch (e: Exception) {
            Log2.logError(e)
        }

        // GLSurfaceView accepts the context version, factory and config chooser only before
        // setRenderer, so this call must come after them.
        setRenderer(renderer)

        renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY
        if (Log2.preserveEglContext) {
            setPreserveEGLContextOnPause(true)
        }

        if (Build.VERSION.SDK_INT >= 19 && !Config.disableQuickScale) {
            scaleGestureDetector.isQuickScaleEnabled = false
        }
    }

    fun dispose() {
        // isFinished is set only if the surface was created. doDispose then runs before the
        // listeners are detached and the renderer is disposed.
        if (isSurfaceCreated) {
            renderer.renderController.isFinished = true
        }
        doDispose()
        renderer.pauseEvent.remove(onPausedRender)
        renderer.createdEvent.remove(onGlSurfaceCreatedHandler)
        renderer.dispose2()
    }

    protected open fun doDispose() {}
    protected abstract fun doGlSurfaceCreated()

    fun onAppActivityResume() {
        Log2.log("AppGlSurface.onAppActivityResume()")
    }

    override fun onPause() {
        isPaused = true
        // While Log2.isSuspended is set, the GL thread keeps running on pause; onResume then
        // skips super.onResume unless a real pause happened.
        if (!Log2.isSuspended) {
            super.onPause()
        }
    }

    override fun onResume() {
        if (isPaused) {
            isPaused = false
        }
        // The GL thread kept running if onPause skipped the base pause and no renderer pause
        // followed, so the base resume is skipped. After a real resume, isSuperPause is cleared.
        if (Log2.isSuspended && !isSuperPause) {
            return
        }
        super.onResume()
        isSuperPause = false
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        Mp.get().touch()
        val time = System.currentTimeMillis()
        val event = MotionEvent.obtain(e)
        val glEvent = TouchEvent(event, time)
        currentGlEvent = glEvent
        // Runs on the GL thread, where the stage handles the copy and then recycles it.
        queueEvent {
            if (renderer.stage == null) return@queueEvent
            stage.handleTouchEvent(glEvent, time)
            (glEvent.nativeEvent as MotionEvent).recycle()
        }
        // The detectors get the original event, after currentGlEvent points at this touch.
        simpleGestureDetector.onTouchEvent(e)
        scaleGestureDetector.onTouchEvent(e)
        val result = doTouchEvent(e)
        // Unlike stage delivery, onGlTouch listeners are called at once on the calling thread with
        // the original event. The return value comes from doTouchEvent, which is true by default.
        onGlTouch.dispatch(TouchEvent(e, System.currentTimeMillis()))
        return result
    }

    protected open fun doTouchEvent(e: MotionEvent): Boolean {
        return true
    }
}
