/*
 * onCreate first runs the subclass's doCreate. Then, only if the host reports ready and a
 * container id was given, it asks doCreateFragment for a fragment and commits it synchronously. A
 * fragment already in the container, as after recreation from saved state, is kept, and the
 * factory is not called. A null from the factory leaves the container empty. onDestroy runs
 * doDestroy before the superclass teardown, so subclass resources are released while the activity
 * is still whole.
 */
package yo.activity

import android.os.Bundle
import androidx.annotation.IdRes
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

/**
 * Base of the app's activities that show one fragment in a container. Subclasses build their views
 * in [doCreate] and release in [doDestroy]; once the host is ready, the fragment from
 * [doCreateFragment] is shown unless the container already holds a restored one.
 */
abstract class FragmentHostActivity<F : Fragment> @JvmOverloads constructor(
    private val host: FragmentHost,
    @IdRes private val containerId: Int = 0
) : AppCompatActivity() {

    /** The host has loaded, so the activity may show its content. */
    val isReady: Boolean
        get() = host.isReady()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        doCreate(savedInstanceState)
        // With the default containerId of 0, nothing is ever created here, and a direct
        // showFragment call would fail its check.
        if (isReady && containerId != 0 && supportFragmentManager.findFragmentById(containerId) == null) {
            val fragment = doCreateFragment(savedInstanceState)
            if (fragment != null) {
                showFragment(fragment)
            }
        }
    }

    override fun onDestroy() {
        doDestroy()
        super.onDestroy()
    }

    /** Puts [fragment] into the container, replacing what was there. */
    fun showFragment(fragment: F) {
        check(containerId != 0) { "No fragment container" }
        // commitNow applies the replace before returning, so the fragment is attached by the time
        // showFragment returns.
        supportFragmentManager.beginTransaction().replace(containerId, fragment).commitNow()
    }

    protected open fun doCreate(savedInstanceState: Bundle?) {
    }

    protected open fun doDestroy() {
    }

    protected open fun doCreateFragment(savedInstanceState: Bundle?): F? {
        return null
    }
}
