package rs.lib.android.ui

import android.widget.Toast

object ToastUtil {
    /** Toast.LENGTH_LONG for a long message, else LENGTH_SHORT. */
    @JvmStatic
    fun toDuration(long: Boolean): Int = if (long) Toast.LENGTH_LONG else Toast.LENGTH_SHORT
}
