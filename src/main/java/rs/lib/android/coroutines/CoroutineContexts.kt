/*
 * Provides one shared context holding only an exception handler, so uncaught coroutine failures go
 * to Diagnostics.report.
 */
package rs.lib.android.coroutines

import kotlinx.coroutines.CoroutineExceptionHandler
import rs.lib.mp.Diagnostics
import kotlin.coroutines.CoroutineContext

/**
 * The context the app's coroutine scopes start from: a failure is reported, not thrown on the
 * main thread. It holds no Job, so each scope made from it is cancelled on its own.
 */
object CoroutineContexts {
    @JvmField
    val base: CoroutineContext = CoroutineExceptionHandler { _, e -> Diagnostics.report(e) }
}
