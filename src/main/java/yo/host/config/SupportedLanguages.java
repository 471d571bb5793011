/*
 * These are the language codes LocaleAsyncAccess checks, and any other system language falls back
 * to English.
 */
package yo.host.config;

/**
 * Languages the app has texts for (a res/raw-<language>/locale.json each; English is the
 * default res/raw one).
 */
public class SupportedLanguages {
    public static final String[] LANGUAGES = {"en", "de"};
}
