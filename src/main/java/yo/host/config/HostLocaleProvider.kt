/*
 * Looks up a missing text as an Android string resource of the same name. getIdentifier returns 0
 * when no such resource exists, and that becomes null.
 */
package yo.host.config

import rs.lib.mp.ContextHolder
import rs.lib.mp.locale.LocaleProvider

/**
 * Texts that the loaded tables lack come from the app's Android string resources, where the key
 * is the resource name ("app_name").
 */
class HostLocaleProvider : LocaleProvider {
    override fun getString(key: String, locale: String): String? {
        val context = ContextHolder.getContext()
        val id = context.resources.getIdentifier(key, "string", context.packageName)
        return if (id == 0) null else context.getString(id)
    }
}
