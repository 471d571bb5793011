/*
 * All state lives in this shared object. setLocale picks the table that find, translate and its
 * aliases read, and the provider fills gaps in that table. buildLocaleId and getLanguageId convert
 * between language and country pairs and ids such as "pt-BR".
 */
package rs.lib.mp.locale

import java.util.Locale

/**
 * The app's texts by locale. String tables are loaded per locale id into [getStrings];
 * [translate] looks a key up in the current locale's table, then asks [provider], and
 * falls back to the key itself (the English text). [format] fills "{0}", "{1}"... with
 * its arguments after translating the pattern.
 */
object Localization {

    @JvmStatic
    var provider: LocaleProvider? = null

    /**
     * Filled by callers through getStrings; when a locale has no entry, find goes straight to the
     * provider.
     */
    private val strings: MutableMap<String, Map<String, String>> = HashMap()

    /**
     * Volatile, so a locale set on one thread is seen by lookups on other threads; it starts at
     * "en".
     */
    @Volatile
    private var locale = "en"

    /**
     * Only stored and returned here, apart from the lookup locale.
     */
    @Volatile
    private var resourceLocale = "en"

    /** String tables by locale id. */
    @JvmStatic
    fun getStrings(): MutableMap<String, Map<String, String>> = strings

    @JvmStatic
    fun getLocale(): String = locale

    @JvmStatic
    fun setLocale(localeId: String) {
        locale = localeId
    }

    @JvmStatic
    fun getResourceLocale(): String = resourceLocale

    /** The locale of Android resources (layouts and app strings) for this locale id. */
    @JvmStatic
    fun setResourceLocale(localeId: String) {
        resourceLocale = localeId
    }

    /** "pt" + "BR" gives "pt-BR"; a blank country gives the language alone. */
    @JvmStatic
    fun buildLocaleId(language: String, country: String?): String {
        val lang = language.lowercase(Locale.ROOT)
        // Example: "PT" and "br" give "pt-BR"; "en" with "" or null gives "en".
        return if (country.isNullOrBlank()) lang else lang + "-" + country.uppercase(Locale.ROOT)
    }

    /** "pt-BR" (or "pt_BR") gives "pt". */
    @JvmStatic
    fun getLanguageId(localeId: String): String {
        // Either separator counts; with neither, the whole id is the language, so "EN" gives "en".
        val i = localeId.indexOfFirst { it == '-' || it == '_' }
        return (if (i == -1) localeId else localeId.substring(0, i)).lowercase(Locale.ROOT)
    }

    /**
     * With locale "pt-BR" this gives "pt".
     */
    @JvmStatic
    fun getCurrentLanguage(): String = getLanguageId(locale)

    /** The language code that web pages use: the modern codes for Java's legacy ones. */
    @JvmStatic
    fun getUrlLanguage(language: String): String = when (val lang = getLanguageId(language)) {
        "iw" -> "he"
        "in" -> "id"
        "ji" -> "yi"
        else -> lang
    }

    /** The text for [key] in the current locale, or null when there is none. */
    @JvmStatic
    fun find(key: String): String? {
        // Read once, so the table and the provider are asked about the same locale even if
        // setLocale runs in between.
        val current = locale
        strings[current]?.get(key)?.let { return it }
        provider?.getString(key, current)?.let { return it }
        return null
    }

    /**
     * Never null: a key with no text anywhere, such as "Network error", comes back unchanged.
     */
    @JvmStatic
    fun translate(key: String): String = find(key) ?: key

    /**
     * get, localize and getString are plain aliases of translate.
     */
    @JvmStatic
    fun get(key: String): String = translate(key)

    @JvmStatic
    fun localize(key: String): String = translate(key)

    @JvmStatic
    fun getString(key: String): String = translate(key)

    @JvmStatic
    fun format(pattern: String, vararg args: Any?): String {
        // The pattern is translated first, so a translated pattern must keep the same
        // placeholders.
        var s = translate(pattern)
        for (i in args.indices) {
            // Example: "{0} of {1}" with 3 and 5 gives "3 of 5"; a null argument becomes "null".
            s = s.replace("{$i}", args[i].toString())
        }
        return s
    }

    /** Name of the system settings app, as the user sees it. */
    @JvmStatic
    fun settingsName(): String = translate("Settings")
}
