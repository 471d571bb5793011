/*
 * Children are kept in insertion order with their optional and successive flags. Each child's
 * finish goes through one shared listener to onChildFinish, which either fails the composite or
 * calls startPending. startPending starts whatever may now run and finishes the composite once
 * everything is done. doRetry resets only the failed children, so a retried composite reruns just
 * those while finished successes stay done.
 */
package rs.lib.mp.task

import rs.lib.mp.RsError

/**
 * A task made of child tasks. Children added with no join name run in parallel; a child
 * added with the join name "successive" starts only after every child added before it has
 * finished. The composite finishes when all children have finished successfully; a failed
 * child that is not optional (nor set to ignore errors) fails the composite and cancels the
 * others. In a watcher composite (see [setWatcher]) the child's error is first offered to
 * [onErrorSignal]; when a listener consumes it, the composite waits for the child to be
 * retried. Subclasses add their children in [doInit].
 */
open class CompositeTask : Task() {

    private class Child(val task: Task, val isOptional: Boolean, val isSuccessive: Boolean)

    private val childList = ArrayList<Child>()

    /**
     * One listener object is shared by all children, so every child finish lands in onChildFinish.
     */
    private val childFinishListener: (TaskEvent) -> Unit = { e -> onChildFinish(e.task) }

    val children: List<Task>
        get() = childList.map { it.task }

    fun size(): Int = childList.size

    @JvmOverloads
    fun add(task: Task, isOptional: Boolean = false, joinName: String? = null) {
        // Identity, not equals, decides whether a task is already a child.
        if (childList.any { it.task === task }) {
            throw IllegalStateException("Task added twice, $task")
        }
        task.setParent(this)
        // Any join name other than "successive", null included, makes a parallel child.
        childList.add(Child(task, isOptional, joinName == SUCCESSIVE))
        task.onFinishSignal.add(childFinishListener)
        // children added in doInit() wait for doStart(); those added once the task has started
        // (also by a subclass's doStart() that does not call this one's) start at once
        if ((isChildStartAllowed || isStartDispatched) && isRunning && !isFinished) {
            startPending()
        }
    }

    private var isChildStartAllowed = false
    private var isStartDispatched = false

    init {
        // The listener only flips a flag; it runs inside start, after doInit and before doStart.
        onStartSignal.add { isStartDispatched = true }
    }

    override fun doStart() {
        isChildStartAllowed = true
        startPending()
    }

    override fun doCancel() {
        // A copy is walked, so the loop is not disturbed if the list changes while children
        // finish.
        for (c in childList.toTypedArray()) {
            if (c.task.isStarted && !c.task.isFinished) {
                c.task.cancel()
            }
        }
    }

    /** Failed children are set back so that the next start runs them again. */
    override fun doRetry(fireEvents: Boolean) {
        for (c in childList) {
            // Successful children stay finished, so the next start skips them; only those that
            // failed or were cancelled are reset and run again.
            if (c.task.isFinished && !c.task.isSuccess) {
                c.task.reset()
            }
        }
    }

    private fun isChildDone(c: Child): Boolean =
        c.task.isFinished && (c.task.isSuccess || c.isOptional || c.task.isIgnoreError)

    private fun startPending() {
        var i = 0
        while (i < childList.size) {
            if (isFinished) return
            val c = childList[i]
            if (!c.task.isStarted) {
                // A successive child waits for every earlier child, and returning here also holds
                // back every child after it. With A, B (successive) and C, the first pass starts A
                // and stops at B; C starts only once A is done and B has started.
                if (c.isSuccessive && childList.subList(0, i).any { !isChildDone(it) }) {
                    return
                }
                c.task.start()
            }
            i++
        }
        // With no children this is true at once, so an empty composite finishes as soon as it
        // starts.
        if (!isFinished && childList.all { isChildDone(it) }) {
            done()
        }
    }

    private fun onChildFinish(task: Task) {
        // Finishes that arrive after this task ended, or while it is not running, are ignored.
        if (isFinished || !isRunning) return
        val c = childList.firstOrNull { it.task === task } ?: return
        // A child cancelled because this composite is itself being cancelled is not counted as a
        // failure.
        val failed = task.error != null || (task.isCancelled && !isCancelled)
        if (failed && !c.isOptional && !task.isIgnoreError) {
            if (isWatcher) {
                val event = TaskEvent(TaskEvent.ERROR, task)
                // The callback ignores both flags and simply retries the child.
                event.setRetryCallback { _, _ -> task.retry() }
                onErrorSignal.dispatch(event)
                if (event.consumed) {
                    // The child is retried later; until then this task waits.
                    return
                }
            }
            // A cancelled child has no error of its own, so a "cancelled" error is made for it.
            val e = task.error ?: RsError("cancelled", "Child task cancelled")
            // finished first, so the others' cancellation below does not report itself as the error
            errorFinish(e)
            for (other in childList.toTypedArray()) {
                if (other.task !== task && other.task.isStarted && !other.task.isFinished) {
                    other.task.cancel()
                }
            }
            return
        }
        // A child that succeeded, or whose failure may be ignored, lets waiting successive
        // children start.
        startPending()
    }

    companion object {
        const val SUCCESSIVE = "successive"
    }
}
