/*
 * Builds a task that takes the app's locale from the system default and falls back to English when
 * the language isn't listed. It then sets that locale, loads the raw locale texts into the
 * LocaleManager and announces the change once the task has succeeded.
 */
package yo.host.model

import rs.lib.mp.ContextHolder
import rs.lib.mp.locale.LocaleEvents
import rs.lib.mp.locale.Localization
import rs.lib.mp.task.RunnableTask
import rs.lib.mp.task.Task
import yo.app.R
import yo.host.LocaleManager
import yo.host.config.SupportedLanguages
import java.util.Locale

/**
 * Loads the texts of the system language at start, off the main thread; a language without
 * texts falls back to English.
 */
class LocaleAsyncAccess(private val localeManager: LocaleManager) {

    fun createLoadTask(): Task {
        return object : RunnableTask<Any?>() {
            override fun doRun() {
                val locale = Locale.getDefault()
                var localeId = Localization.buildLocaleId(locale.language, locale.country)
                // Only the language part is checked, so any country variant of a listed language
                // is kept.
                if (!SupportedLanguages.LANGUAGES.contains(Localization.getLanguageId(localeId))) {
                    localeId = "en"
                }
                Localization.setLocale(localeId)
                Localization.setResourceLocale(localeId)
                val stream = ContextHolder.getContext().resources.openRawResource(R.raw.locale)
                localeManager.loadStrings(stream, localeId)
            }

            override fun doFinish(e: rs.lib.mp.task.TaskEvent) {
                // A failed load sends no locale-change event.
                if (isSuccess) {
                    LocaleEvents.dispatchLocaleChange()
                }
            }
        }
    }
}
