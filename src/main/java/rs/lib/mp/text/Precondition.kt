/*
 * Gives callers one short check that delegates to ThreadController.assertMainThread.
 */
package rs.lib.mp.text

import rs.lib.mp.thread.ThreadController

/** Checks that a call comes from the main thread, where the app's UI state lives. */
object Precondition {
    fun check() {
        ThreadController.assertMainThread()
    }
}
