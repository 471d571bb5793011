package rs.lib.android.system

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import rs.lib.mp.ContextHolder
import rs.lib.mp.Log2

/** Opens a URL in whatever app handles it: the browser, or the store app for its own scheme. */
object UrlLauncher {
    @JvmStatic
    fun open(url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            ContextHolder.getContext().startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Log2.error("UrlLauncher: no app opens $url")
        }
    }
}
