/*
 * A single-method interface, so a lambda can report whether the host is ready.
 */
package yo.activity

/**
 * What an activity of the app waits on before it shows its fragment: the host having loaded its
 * model.
 */
fun interface FragmentHost {
    fun isReady(): Boolean
}
