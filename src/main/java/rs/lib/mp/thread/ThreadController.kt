package rs.lib.mp.thread

import android.os.Handler
import android.os.Looper

/**
 * Runs work on one thread and checks that code runs there. The main controller posts to
 * the main looper through an [android.os.Handler]. Other threads (the GL thread) get their
 * own controller: a subclass that overrides [doPost], registered for its thread with
 * [register], so that [current] finds it.
 */
open class ThreadController(
    @JvmField val name: String,
    looper: Looper?
) {

    private val handler: Handler? = looper?.let { Handler(it) }

    /** The thread this controller runs work on; set at once for a looper, else on [register]. */
    @Volatile
    var thread: Thread? = looper?.thread
        protected set

    @Volatile
    var isDisposed = false
        private set

    fun getHandler(): Handler = handler ?: throw IllegalStateException("$name has no Handler")

    fun isThisThread(): Boolean = thread === Thread.currentThread()

    /** Throws when called off this controller's thread. */
    fun assertThread() {
        if (!isThisThread()) {
            throw IllegalStateException(
                "Wrong thread: expected $name (${thread?.name}), current=${Thread.currentThread().name}"
            )
        }
    }

    fun checkThread() = assertThread()

    fun post(runnable: Runnable) {
        if (isDisposed) return
        doPost(runnable)
    }

    fun post(f: () -> Unit) = post(Runnable { f() })

    fun invokeLater(f: () -> Unit) = post(f)

    fun postDelayed(runnable: Runnable, delayMs: Long) {
        if (isDisposed) return
        getHandler().postDelayed(runnable, delayMs)
    }

    fun postDelayed(delayMs: Long, f: () -> Unit) = postDelayed(Runnable { f() }, delayMs)

    /** Runs [f] on this thread after [delayMs]. */
    fun setTimeout(f: () -> Unit, delayMs: Long) = postDelayed(delayMs, f)

    fun removeCallbacks(runnable: Runnable) {
        handler?.removeCallbacks(runnable)
    }

    /** Runs at once when already on this thread, else posts. */
    fun runOrPost(f: () -> Unit) {
        if (isThisThread()) f() else post(f)
    }

    protected open fun doPost(runnable: Runnable) {
        getHandler().post(runnable)
    }

    open fun dispose() {
        isDisposed = true
        unregister(this)
    }

    override fun toString(): String = "ThreadController($name)"

    companion object {

        private val registry = HashMap<Thread, ThreadController>()

        private var mainController: ThreadController? = null

        @Volatile
        private var glController: ThreadController? = null

        /** The controller of the GL thread; set by the renderer with [setGl]. */
        @JvmStatic
        fun gl(): ThreadController =
            glController ?: throw IllegalStateException("GL thread controller is not set")

        @JvmStatic
        fun setGl(controller: ThreadController?) {
            glController = controller
        }

        /** The controller of the main (UI) thread. */
        @JvmStatic
        fun main(): ThreadController {
            synchronized(registry) {
                var c = mainController
                val looper = Looper.getMainLooper()
                if (c == null || c.thread !== looper.thread) {
                    c = ThreadController("main", looper)
                    mainController = c
                    registry[looper.thread] = c
                }
                return c
            }
        }

        /** The controller of the calling thread, or null when the thread has none. */
        @JvmStatic
        fun current(): ThreadController? {
            val t = Thread.currentThread()
            if (t === Looper.getMainLooper().thread) return main()
            synchronized(registry) { return registry[t] }
        }

        /** Makes [controller] the controller of the calling thread. */
        @JvmStatic
        fun register(controller: ThreadController) {
            val t = Thread.currentThread()
            controller.thread = t
            synchronized(registry) { registry[t] = controller }
        }

        @JvmStatic
        fun unregister(controller: ThreadController) {
            synchronized(registry) {
                val t = controller.thread ?: return
                if (registry[t] === controller) registry.remove(t)
            }
        }

        @JvmStatic
        fun isMainThread(): Boolean = Looper.getMainLooper().thread === Thread.currentThread()

        @JvmStatic
        fun assertMainThread() = main().assertThread()

        /** Throws when called on the main thread: blocking work must run on a worker. */
        @JvmStatic
        fun assertWorkerThread() {
            if (isMainThread()) {
                throw IllegalStateException("Must not run on the main thread")
            }
        }
    }
}
