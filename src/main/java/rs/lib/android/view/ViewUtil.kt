package rs.lib.android.view

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

/** Small view helpers shared by the app's screens. */
object ViewUtil {
    /** VISIBLE when [visible], else GONE. */
    @JvmStatic
    fun setVisible(view: View, visible: Boolean) {
        view.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /** VISIBLE when [visible], else INVISIBLE, so the view keeps its room. */
    @JvmStatic
    fun setVisibleOrInvisible(view: View, visible: Boolean) {
        view.visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }

    @JvmStatic
    fun getInflater(parent: ViewGroup): LayoutInflater {
        return parent.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    }

    /** Gives the text the app's font (the system sans serif), bold or regular. */
    @JvmStatic
    fun applyFont(textView: android.widget.TextView, bold: Boolean) {
        textView.typeface = android.graphics.Typeface.create(android.graphics.Typeface.SANS_SERIF,
            if (bold) android.graphics.Typeface.BOLD else android.graphics.Typeface.NORMAL)
    }

    /** The drawable of a resource, in the view's theme. */
    @JvmStatic
    fun getDrawable(view: View, resId: Int): android.graphics.drawable.Drawable? =
        androidx.core.content.ContextCompat.getDrawable(view.context, resId)

    /** Shows the progress bar while loading. */
    @JvmStatic
    fun setLoading(progress: android.widget.ProgressBar, loading: Boolean) {
        setVisible(progress, loading)
    }
}
