/*
 * Gives fragments a settable log tag and routes onCreateView to doCreateView, unless a recreated
 * fragment refuses to be restored. It also wraps activity calls for the menu, title, intent and
 * result. These wrappers do nothing while the fragment has no activity, except getIntent, which
 * throws.
 */
package rs.lib.android.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import rs.lib.mp.Log2

/**
 * Base of the app's fragments: a log tag, views built in [doCreateView], and a choice whether the
 * fragment may come back after its activity is recreated ([canRestore]).
 */
open class BaseFragment @JvmOverloads constructor(tag: String = "BaseFragment") : Fragment() {
    private var tagName: String = tag

    val logTag: String
        get() = tagName

    fun setLogTag(tag: String) {
        tagName = tag
    }

    /** False drops the fragment when its activity is recreated, instead of restoring it. */
    protected open fun canRestore(): Boolean = true

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // A non-null saved state means the fragment is being recreated.
        if (savedInstanceState != null && !canRestore()) {
            Log2.d(logTag, "not restored")
            // State loss is allowed because the state may already be saved at this point; the
            // fragment then gets no view and leaves its manager.
            parentFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
            return null
        }
        return doCreateView(inflater, container, savedInstanceState)
    }

    open fun doCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = null

    /** The activity's back press, passed on by its host; true when the fragment handled it. */
    open fun doBackPressed(): Boolean = false

    @Suppress("DEPRECATION")
    fun setOptionsMenuEnabled(value: Boolean) {
        setHasOptionsMenu(value)
    }

    fun invalidateOptionsMenu() {
        activity?.invalidateOptionsMenu()
    }

    fun setTitle(title: String?) {
        activity?.title = title
    }

    /** The intent of the activity this fragment is in. */
    fun getIntent(): Intent = requireActivity().intent

    /** Ends the hosting activity with this result. */
    fun finishWithResult(resultCode: Int, data: Intent?) {
        val activity = activity ?: return
        // The result is set before finish so the caller receives it.
        activity.setResult(resultCode, data)
        activity.finish()
    }
}
