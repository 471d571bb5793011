package rs.lib.mp

import android.util.Log

/**
 * The one logging facade of the app and the framework. Messages go to the Android log
 * (tag "app" unless a tag is given). It also holds the debug switches and counters that
 * the app's code keeps next to its logging (time speed, GL context handling, download
 * and thread counters).
 */
object Log2 {

    const val TAG = "app"

    const val DEBUG = Log.DEBUG
    const val INFO = Log.INFO
    const val WARN = Log.WARN
    const val ERROR = Log.ERROR

    /** The level that [write] callers pass when they have no other. */
    @JvmField
    var level = INFO

    /** The default target for [logTo]: the Android log under [TAG]. */
    @JvmField
    var defaultTarget = TAG

    // Debug switches: time speed-up factors used by animations and timers (1 = real time).
    @JvmField
    var timeSpeed = 1f

    @JvmField
    var timeDivider = 1f

    @JvmField
    var timeScale = 1f

    @JvmField
    var speedFactor = 1f

    /** Period of blinking lights, ms. */
    @JvmField
    var blinkPeriod = 1.0

    /** Keep the EGL context while the GL view is paused. */
    @JvmField
    var preserveEglContext = false

    /** While set, the GL thread keeps running on pause. */
    @JvmField
    var isSuspended = false

    @JvmField
    var useDocumentStorage = false

    /** Version code of the installed app, for diagnostics. */
    @JvmField
    var installVersionCode: String? = null

    // Debug counters.
    @JvmField
    var totalThreadCount = 0

    @JvmField
    var runningThreadCount = 0

    @JvmField
    var totalDownloads = 0

    @JvmField
    var runningDownloads = 0

    @JvmField
    var count = 0

    @JvmStatic
    fun write(priority: Int, message: String?) {
        val text = message ?: "null"
        LogBuffer.add(text)
        Log.println(priority, TAG, text)
    }

    @JvmStatic
    fun logTo(target: String?, message: String?) {
        Log.println(INFO, target ?: TAG, message ?: "null")
    }

    private fun tagged(tag: String?, message: String?): String =
        if (tag == null) (message ?: "null") else "$tag: $message"

    @JvmStatic
    fun log(message: String?) = write(INFO, message)

    @JvmStatic
    fun log(tag: String?, message: String?) = write(INFO, tagged(tag, message))

    @JvmStatic
    fun log(priority: Int, message: String?) = write(priority, message)

    @JvmStatic
    fun log(tag: String?, format: String, vararg args: Any?) = write(INFO, tagged(tag, format.format(*args)))

    @JvmStatic
    fun logf(tag: String?, format: String, vararg args: Any?) = log(tag, format, *args)

    @JvmStatic
    fun logFormat(tag: String?, format: String, vararg args: Any?) = log(tag, format, *args)

    @JvmStatic
    fun debugFormat(tag: String?, format: String, vararg args: Any?) = write(DEBUG, tagged(tag, format.format(*args)))

    @JvmStatic
    fun info(message: String?) = write(INFO, message)

    @JvmStatic
    fun info(tag: String?, message: String?) = write(INFO, tagged(tag, message))

    @JvmStatic
    fun i(message: String?) = info(message)

    @JvmStatic
    fun i(tag: String?, message: String?) = info(tag, message)

    @JvmStatic
    fun debug(message: String?) = write(DEBUG, message)

    @JvmStatic
    fun debug(tag: String?, message: String?) = write(DEBUG, tagged(tag, message))

    @JvmStatic
    fun d(message: String?) = debug(message)

    @JvmStatic
    fun d(tag: String?, message: String?) = debug(tag, message)

    @JvmStatic
    fun logDetails(message: String?, details: String?) = write(INFO, "$message\n$details")

    @JvmStatic
    fun logValue(name: String?, value: Any?) = write(INFO, "$name=$value")

    @JvmStatic
    fun warn(message: String?) = write(WARN, message)

    @JvmStatic
    fun warn(message: String?, details: String?) = write(WARN, "$message\n$details")

    @JvmStatic
    fun warning(message: String?) = warn(message)

    @JvmStatic
    fun warning(message: String?, details: String?) = warn(message, details)

    @JvmStatic
    fun logProblem(message: String?) = warn(message)

    @JvmStatic
    fun severe(message: String?) = write(ERROR, message)

    @JvmStatic
    fun severe(message: String?, details: String?) = write(ERROR, "$message\n$details")

    @JvmStatic
    fun error(message: String?) = write(ERROR, message)

    @JvmStatic
    fun error(message: String?, details: String?) = write(ERROR, "$message\n$details")

    @JvmStatic
    fun error(e: Throwable) = write(ERROR, formatThrowable(e))

    @JvmStatic
    fun logError(message: String?) = error(message)

    @JvmStatic
    fun logError(e: Throwable) = error(e)

    @JvmStatic
    fun logError(message: String?, e: Throwable) = write(ERROR, "$message\n${formatThrowable(e)}")

    @JvmStatic
    fun exception(e: Throwable) = error(e)

    @JvmStatic
    fun logException(e: Throwable) = error(e)

    /** Logs the problem and sends it to [Diagnostics] as a non-fatal report. */
    @JvmStatic
    fun report(e: Throwable) {
        error(e)
        Diagnostics.report(e)
    }

    @JvmStatic
    fun report(message: String?, details: String?) {
        error(message, details)
        Diagnostics.setExtra("details", details)
        Diagnostics.report(IllegalStateException(message))
    }

    /** The stack of the calling thread, as text. */
    @JvmStatic
    fun getStackTrace(): String = formatStackTrace(Throwable().stackTrace, true)

    @JvmStatic
    fun getStackTraceString(e: Throwable?): String = Log.getStackTraceString(e) ?: e.toString()

    @JvmStatic
    fun formatThrowable(e: Throwable): String {
        val s = Log.getStackTraceString(e)
        return if (s.isNullOrEmpty()) e.toString() + "\n" + formatStackTrace(e.stackTrace, false) else s
    }

    /** One frame per line; [skipFirst] drops the frame of the method that took the stack. */
    @JvmStatic
    fun formatStackTrace(stack: Array<StackTraceElement>, skipFirst: Boolean): String {
        val sb = StringBuilder()
        for (i in (if (skipFirst) 1 else 0) until stack.size) {
            sb.append("    at ").append(stack[i]).append('\n')
        }
        return sb.toString()
    }

    @JvmStatic
    fun formatStackTrace(e: Throwable, skipFirst: Boolean): String = formatStackTrace(e.stackTrace, skipFirst)
}
