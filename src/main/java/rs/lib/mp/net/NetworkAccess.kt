/*
 * The host's rule is called on every isBlocked, with no caching, so its answer may change while
 * the app runs.
 */
package rs.lib.mp.net

/**
 * Whether the app may reach the network. The host sets the rule (remote config can lock the
 * internet access of old builds); without one the network is open.
 */
object NetworkAccess {
    @JvmStatic
    var blockRule: (() -> Boolean)? = null

    @JvmStatic
    fun isBlocked(): Boolean = blockRule?.invoke() ?: false
}
