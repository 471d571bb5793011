/*
 * Holds one untyped slot that stays null until the host fills it, so readers must cast it.
 */
package rs.lib.mp.locale

/**
 * The framework's access point to the platform's locale loading: the host puts its loader in
 * [asyncAccess] before the start tasks run.
 */
object LocaleManager {
    @JvmStatic
    var asyncAccess: Any? = null
}
