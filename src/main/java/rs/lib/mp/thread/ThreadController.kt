/*
 * Runs work on a chosen thread and checks which thread code is on. Each controller either wraps a
 * looper's Handler or, on a thread without one, relies on a subclass's doPost. A registry keyed by
 * thread lets current(), main() and gl() find controllers, and the main one is made lazily.
 * Delayed work for a controller without a looper waits on the main looper, then hops to the
 * controller's thread through post. dispose() drops later posts and takes the controller out of
 * the registry, so current() stops returning it.
 */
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

    /**
     * Only controllers built with a looper get a handler; the others need an overriding doPost,
     * and their delays go through the main looper.
     */
    private val handler: Handler? = looper?.let { Handler(it) }

    /** The thread this controller runs work on; set at once for a looper, else on [register]. */
    @Volatile
    var thread: Thread? = looper?.thread
        /**
         * For a controller without a looper this stays null until register() sets it to the
         * calling thread.
         */
        protected set

    @Volatile
    var isDisposed = false
        private set

    /**
     * The main controller always has a looper, so main().getHandler() never throws here.
     */
    fun getHandler(): Handler = handler ?: throw IllegalStateException("$name has no Handler")

    /**
     * While thread is null, this is false on every thread, so assertThread throws and runOrPost
     * always posts.
     */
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
        // After dispose the runnable is dropped without notice and never runs.
        if (isDisposed) return
        doPost(runnable)
    }

    fun post(f: () -> Unit) = post(Runnable { f() })

    fun invokeLater(f: () -> Unit) = post(f)

    /** Queues the runnable on this thread (as [post]). */
    fun enqueue(runnable: Runnable) = post(runnable)

    /** Delayed work of a controller without a looper: waits on the main looper, then posts here. */
    private val delayed = HashMap<Runnable, Runnable>()

    fun postDelayed(runnable: Runnable, delayMs: Long) {
        if (isDisposed) return
        if (handler != null) {
            handler.postDelayed(runnable, delayMs)
            return
        }
        // The wrapper waits on the main looper, then posts the runnable to this controller, so the
        // delayed work still runs on this controller's thread.
        val wrapper = Runnable {
            // The entry is removed before posting, so the map holds only delays that are still
            // waiting.
            synchronized(delayed) { delayed.remove(runnable) }
            post(runnable)
        }
        // The map lets removeCallbacks find the wrapper from the caller's runnable.
        synchronized(delayed) { delayed[runnable] = wrapper }
        main().getHandler().postDelayed(wrapper, delayMs)
    }

    fun postDelayed(delayMs: Long, f: () -> Unit) = postDelayed(Runnable { f() }, delayMs)

    /** Runs [f] on this thread after [delayMs]. */
    fun setTimeout(f: () -> Unit, delayMs: Long) = postDelayed(delayMs, f)

    /**
     * Both paths are tried because the caller cannot tell which one postDelayed used. A wrapper
     * that has already fired has left the map, so its runnable is not reached here.
     */
    fun removeCallbacks(runnable: Runnable) {
        handler?.removeCallbacks(runnable)
        val wrapper = synchronized(delayed) { delayed.remove(runnable) }
        if (wrapper != null) main().getHandler().removeCallbacks(wrapper)
    }

    /** Runs at once when already on this thread, else posts. */
    fun runOrPost(f: () -> Unit) {
        if (isThisThread()) f() else post(f)
    }

    private var repeatTimer: rs.lib.mp.time.RepeatTimer? = null

    /** A timer ticking every 16 ms on this controller's looper, made on first use. */
    open fun getTimer(): rs.lib.mp.time.RepeatTimer {
        // 16 ms gives about 60 ticks a second. RepeatTimer binds to the controller of the thread
        // that builds it, so the first call must be made on this controller's thread.
        return repeatTimer ?: rs.lib.mp.time.RepeatTimer(16L).also { repeatTimer = it }
    }

    /**
     * Subclasses without a looper must override this, or getHandler throws.
     */
    protected open fun doPost(runnable: Runnable) {
        getHandler().post(runnable)
    }

    open fun dispose() {
        // The timer is stopped first. Unregistering means current() no longer returns a disposed
        // controller.
        repeatTimer?.dispose()
        repeatTimer = null
        isDisposed = true
        unregister(this)
    }

    override fun toString(): String = "ThreadController($name)"

    companion object {

        /**
         * Guarded by synchronized(registry), as is mainController.
         */
        private val registry = HashMap<Thread, ThreadController>()

        private var mainController: ThreadController? = null

        @Volatile
        private var glController: ThreadController? = null

        /**
         * The controller of the GL thread: the one set with [setGl], else the one registered
         * for a thread other than the main one (the render thread is the only such thread).
         */
        @JvmStatic
        fun gl(): ThreadController {
            // The controller set with setGl is read without the lock and wins over the registry.
            glController?.let { return it }
            synchronized(registry) {
                // Any registered controller other than the main one qualifies. When there are
                // several, HashMap order decides which one is returned.
                registry.values.firstOrNull { it !== mainController }?.let { return it }
            }
            throw IllegalStateException("GL thread controller is not set")
        }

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
                // Made on the first call, and made again if the cached controller's thread is not
                // the main looper's. It is also put in the registry, so gl() can skip it and
                // unregister can find it.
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
            // The main thread goes straight to main(), so it has a controller even before anyone
            // has called main().
            if (t === Looper.getMainLooper().thread) return main()
            synchronized(registry) { return registry[t] }
        }

        /** Makes [controller] the controller of the calling thread. */
        @JvmStatic
        fun register(controller: ThreadController) {
            val t = Thread.currentThread()
            // Setting thread is what makes isThisThread and assertThread work for a controller
            // without a looper. A second register on the same thread replaces the first entry.
            controller.thread = t
            synchronized(registry) { registry[t] = controller }
        }

        @JvmStatic
        fun unregister(controller: ThreadController) {
            synchronized(registry) {
                // The entry is removed only if it still points to this controller, so disposing a
                // replaced controller leaves its successor registered.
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
            // Only the main thread fails; every other thread passes, whether or not it has a
            // controller.
            if (isMainThread()) {
                throw IllegalStateException("Must not run on the main thread")
            }
        }
    }
}
