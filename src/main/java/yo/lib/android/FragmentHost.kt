package yo.lib.android

import androidx.fragment.app.Fragment

/**
 * An activity that shows one fragment at a time over its main screen (first-run steps): the one
 * shown now and a way to put another in its place.
 */
interface FragmentHost<F : Fragment> {
    /** The fragment shown now, null when none. */
    val fragment: F?

    fun showFragmentWithAnimation(fragment: F)
}
