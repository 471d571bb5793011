package rs.lib.mp

/**
 * App events for the analytics service. The host plugs the service in ([backend]); until then,
 * or when it fails, events go to the log only.
 */
object Analytics {
    @JvmField
    val instance: Analytics = this

    /** Receives each event with its parameters. */
    fun interface Backend {
        fun logEvent(name: String, params: Map<String, String>?)
    }

    @JvmStatic
    var backend: Backend? = null

    @JvmStatic
    @JvmOverloads
    fun logEvent(name: String, params: Map<String, String>? = null) {
        Log2.log("Analytics: $name" + (params?.let { " $it" } ?: ""))
        try {
            backend?.logEvent(name, params)
        } catch (e: RuntimeException) {
            Log2.error(e)
        }
    }
}
