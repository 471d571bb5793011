/*
 * Localization.find calls it only after the current locale's table misses; null means it has no
 * text.
 */
package rs.lib.mp.locale

/** Supplies texts that the loaded string tables lack (for example from app resources). */
fun interface LocaleProvider {
    fun getString(key: String, locale: String): String?
}
