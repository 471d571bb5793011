package rs.lib.mp

/**
 * Non-fatal problem reporting. Extras set before a report are attached to it and then
 * cleared. No crash backend is served here, so a report goes to the log and to the
 * optional [listener] (a host may forward reports to a crash service).
 *
 * Kotlin calls `Diagnostics.report(e)`; Java calls `Diagnostics.report(e)` or goes through
 * one of the scope fields (`Diagnostics.INSTANCE`, `Diagnostics.Companion`, ...).
 */
class Diagnostics private constructor() {

    fun interface Listener {
        fun onReport(e: Throwable, extras: Map<String, String?>)
    }

    open class DiagnosticsScope {

        private val extras = LinkedHashMap<String, String?>()

        /** Number of reports made so far. */
        var reportCount = 0
            private set

        open fun setExtra(key: String, value: Any?) {
            synchronized(extras) { extras[key] = value?.toString() }
        }

        open fun put(key: String, value: Any?) = setExtra(key, value)
        open fun putParam(key: String, value: Any?) = setExtra(key, value)
        open fun putFloat(key: String, value: Float) = setExtra(key, value)
        open fun putInt(key: String, value: Int) = setExtra(key, value)
        open fun putCrashInt(key: String, value: Int) = setExtra(key, value)
        open fun setCustomKey(key: String, value: Any?) = setExtra(key, value)
        open fun setTag(key: String, value: Any?) = setExtra(key, value)
        open fun setValue(key: String, value: Any?) = setExtra(key, value)
        open fun setString(key: String, value: String?) = setExtra(key, value)
        open fun putString(key: String, value: String?) = setExtra(key, value)
        open fun setLong(key: String, value: Long) = setExtra(key, value)
        open fun setFloat(key: String, value: Float) = setExtra(key, value)
        open fun setInt(key: String, value: Int) = setExtra(key, value)
        open fun setBoolean(key: String, value: Boolean) = setExtra(key, value)
        open fun logValue(key: String, value: Any?) = setExtra(key, value)

        open fun getExtras(): Map<String, String?> = synchronized(extras) { LinkedHashMap(extras) }

        open fun report(e: Throwable) {
            val attached: Map<String, String?>
            synchronized(extras) {
                attached = LinkedHashMap(extras)
                extras.clear()
                reportCount++
            }
            val sb = StringBuilder("Diagnostics report: ").append(e)
            for ((k, v) in attached) sb.append("\n  ").append(k).append('=').append(v)
            sb.append('\n').append(Log2.formatThrowable(e))
            Log2.error(sb.toString())
            listener?.onReport(e, attached)
        }

        open fun reportException(e: Throwable) = report(e)
        open fun reportError(e: Throwable) = report(e)
        open fun error(e: Throwable) = report(e)
        open fun logException(e: Throwable) = report(e)
        open fun recordException(e: Throwable) = report(e)
    }

    companion object : DiagnosticsScope() {

        /** Receives every report; set by the host. */
        @JvmStatic
        var listener: Listener? = null

        @JvmField
        val INSTANCE: DiagnosticsScope = this

        @JvmField
        val instance: DiagnosticsScope = this

        @JvmField
        val scope: DiagnosticsScope = this

        @JvmField
        val reporter: DiagnosticsScope = this

        @JvmStatic override fun setExtra(key: String, value: Any?) = super.setExtra(key, value)
        @JvmStatic override fun put(key: String, value: Any?) = super.put(key, value)
        @JvmStatic override fun putParam(key: String, value: Any?) = super.putParam(key, value)
        @JvmStatic override fun putFloat(key: String, value: Float) = super.putFloat(key, value)
        @JvmStatic override fun putInt(key: String, value: Int) = super.putInt(key, value)
        @JvmStatic override fun putCrashInt(key: String, value: Int) = super.putCrashInt(key, value)
        @JvmStatic override fun setCustomKey(key: String, value: Any?) = super.setCustomKey(key, value)
        @JvmStatic override fun setTag(key: String, value: Any?) = super.setTag(key, value)
        @JvmStatic override fun setValue(key: String, value: Any?) = super.setValue(key, value)
        @JvmStatic override fun setString(key: String, value: String?) = super.setString(key, value)
        @JvmStatic override fun putString(key: String, value: String?) = super.putString(key, value)
        @JvmStatic override fun setLong(key: String, value: Long) = super.setLong(key, value)
        @JvmStatic override fun setFloat(key: String, value: Float) = super.setFloat(key, value)
        @JvmStatic override fun setInt(key: String, value: Int) = super.setInt(key, value)
        @JvmStatic override fun setBoolean(key: String, value: Boolean) = super.setBoolean(key, value)
        @JvmStatic override fun logValue(key: String, value: Any?) = super.logValue(key, value)
        @JvmStatic override fun report(e: Throwable) = super.report(e)
        @JvmStatic override fun reportException(e: Throwable) = super.reportException(e)
        @JvmStatic override fun reportError(e: Throwable) = super.reportError(e)
        @JvmStatic override fun error(e: Throwable) = super.error(e)
        @JvmStatic override fun logException(e: Throwable) = super.logException(e)
        @JvmStatic override fun recordException(e: Throwable) = super.recordException(e)
    }
}
