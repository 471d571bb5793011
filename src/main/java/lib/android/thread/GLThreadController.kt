/*
 * Queues work posted from any thread and runs it on the render thread. doPost adds it under the
 * queue's lock and asks for a render, and afterFrame drains a copy of the queue after each frame.
 */
package lib.android.thread

import android.opengl.GLSurfaceView
import rs.lib.mp.thread.ThreadController
import rs.lib.mp.time.RepeatTimer

/**
 * The thread controller of a GL view's render thread. Work posted to it runs on that thread at
 * the end of the next frame ([afterFrame], called by the renderer), and the view is asked for a
 * frame. The controller registers itself for the render thread on its first frame.
 */
class GLThreadController(private val glSurfaceView: GLSurfaceView) : ThreadController("gl", null) {
    private val queue = ArrayList<Runnable>()
    private var timer: RepeatTimer? = null

    /** While suspended the renderer draws nothing. */
    @Volatile
    var suspended = false

    fun isSuspended(): Boolean = suspended

    /** A timer ticking on the render thread, made on first use. */
    override fun getTimer(): RepeatTimer {
        return timer ?: RepeatTimer(16L).also { timer = it }
    }

    override fun doPost(runnable: Runnable) {
        synchronized(queue) {
            queue.add(runnable)
        }
        glSurfaceView.requestRender()
    }

    /** Runs the work posted until now; called by the renderer on its thread after each frame. */
    fun afterFrame() {
        if (thread !== Thread.currentThread()) {
            // When the calling thread is not the recorded one, the controller registers itself for
            // it.
            register(this)
        }
        val work: List<Runnable>
        synchronized(queue) {
            if (queue.isEmpty()) return
            // The work is copied out and run outside the lock, so it may post more; that new work
            // runs after the next frame.
            work = ArrayList(queue)
            queue.clear()
        }
        for (r in work) {
            // A disposal during the run drops the rest of the batch.
            if (isDisposed) return
            r.run()
        }
    }

    override fun dispose() {
        timer?.dispose()
        timer = null
        synchronized(queue) {
            queue.clear()
        }
        super.dispose()
    }
}
