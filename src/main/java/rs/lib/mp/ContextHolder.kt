package rs.lib.mp

import android.content.Context
import android.content.res.AssetManager

/**
 * Holds the process-wide application Context. The Application sets it first thing in
 * onCreate with `ContextHolder.setContext(this)`; everything else reads it from here.
 */
object ContextHolder {

    @Volatile
    private var context: Context? = null

    @JvmStatic
    fun setContext(context: Context) {
        this.context = context.applicationContext ?: context
    }

    @JvmStatic
    fun getContext(): Context =
        context ?: throw IllegalStateException("ContextHolder.setContext() was not called")

    @JvmStatic
    fun isSet(): Boolean = context != null

    @JvmStatic
    fun getAssetManager(): AssetManager = getContext().assets
}
