package rs.lib.mp.text

import rs.lib.mp.thread.ThreadController

/** Checks that a call comes from the main thread, where the app's UI state lives. */
object Precondition {
    fun check() {
        check(ThreadController.isMainThread()) { "Must be called on the main thread" }
    }
}
