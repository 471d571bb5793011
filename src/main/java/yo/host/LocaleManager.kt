/*
 * Keeps the app's Localization in step with the device locale. The constructor records the default
 * locale and installs HostLocaleProvider, and a configuration change with a different language
 * re-applies the locale. Applying maps the locale to a language id, falls back to en when that
 * language is not supported, loads strings from the raw locale resource and dispatches a locale
 * change event.
 */
package yo.host

import android.content.res.Configuration
import rs.lib.mp.Log2
import rs.lib.android.json.AndroidJsonUtil
import app.util.Strings
import org.json.JSONException
import org.json.JSONObject
import rs.lib.mp.Diagnostics
import rs.lib.mp.locale.LocaleEvents
import rs.lib.mp.locale.Localization
import yo.app.R
import yo.host.config.HostLocaleProvider
import yo.host.config.SupportedLanguages
import java.io.IOException
import java.io.InputStream
import java.util.Arrays
import java.util.HashMap
import java.util.Locale
import rs.lib.mp.ContextHolder

class LocaleManager {
    private var locale: Locale

    /**
     * Remembers the default locale.
     */
    init {
        locale = Locale.getDefault()
        Localization.provider = HostLocaleProvider()
    }

    /**
     * The id built by buildLocaleId is passed to Localization and used as the key for the loaded
     * strings; it is replaced by en only when its language id is not listed in
     * SupportedLanguages.LANGUAGES.
     */
    private fun applyLocale(locale: Locale) {
        val tag = locale.language
        var country = locale.country
        country = Localization.buildLocaleId(tag, country)
        val languageId = Localization.getLanguageId(country)
        val list = ArrayList(Arrays.asList(*SupportedLanguages.LANGUAGES))
        if (list.indexOf(languageId) == -1) country = "en"
        Localization.setLocale(country)
        Localization.setResourceLocale(country)
        val context = ContextHolder.getContext()
        val stream = context.resources.openRawResource(R.raw.locale)
        loadStrings(stream, country)
        // Stored before dispatching, so listeners and the next onConfigurationChanged compare
        // against the new locale.
        this.locale = locale
        LocaleEvents.dispatchLocaleChange()
    }

    @Throws(JSONException::class)
    private fun parseStrings(json: JSONObject): Map<String, String> {
        val map = HashMap<String, String>()
        val keys = json.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val value = json[key]
            if (value !is String) continue
            map[key] = value
        }
        return map
    }

    fun onConfigurationChanged(newConfig: Configuration) {
        val locale = newConfig.locale
        // only a change of the language re-applies the locale
        if (!Strings.isEqual(locale.getLanguage(), this.locale.getLanguage())) {
            applyLocale(locale)
        }
    }

    /**
     * An I/O or JSON failure is reported and logged and leaves the strings stored in Localization
     * for this locale unchanged.
     */
    fun loadStrings(stream: InputStream?, locale: String) {
        var json: JSONObject? = null
        try {
            json = AndroidJsonUtil.parse(stream)
        } catch (ioe: IOException) {
            Diagnostics.report(ioe)
        } catch (e: JSONException) {
            Diagnostics.report(e)
        }
        if (json == null) {
            Log2.error("locale was not found, locale=$locale")
            return
        }
        try {
            val strings = parseStrings(json)
            Localization.getStrings().put(locale, strings)
        } catch (e: JSONException) {
            Diagnostics.report(e)
        }
    }
}
