/*
 * Changes the system language by setting Robolectric qualifiers and passing a matching
 * configuration to the application. Each time the locale-change event fires, the listener records
 * Localization.getLocale(). German must translate the sample string, French must fall back to the
 * English text, and Canadian French, the same language as French, must fire no event. The last two
 * recorded locales must therefore be de-DE and en. The listener is removed in finally.
 */
package yo.host;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.res.Configuration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.locale.LocaleEvents;
import rs.lib.mp.locale.Localization;

@RunWith(RobolectricTestRunner.class)
public class LocaleManagerTest {

    @Test
    public void followsASystemLanguageChange() {
        Application app = RuntimeEnvironment.getApplication();
        List<String> seen = new ArrayList<>();
        EventListener<Event> listener = e -> seen.add(Localization.getLocale());
        LocaleEvents.onLocaleChange.add(listener);
        try {
            // Qualifiers and configuration are both set, so the resources and the configuration
            // the app receives agree on the language.
            RuntimeEnvironment.setQualifiers("de-rDE");
            app.onConfigurationChanged(withLocale(app, Locale.GERMANY));
            assertEquals("Werbung", Localization.translate("Advertising"));

            // a language without texts falls back to English
            RuntimeEnvironment.setQualifiers("fr-rFR");
            app.onConfigurationChanged(withLocale(app, Locale.FRANCE));
            assertEquals("Advertising", Localization.translate("Advertising"));

            // the same language again changes nothing
            app.onConfigurationChanged(withLocale(app, Locale.CANADA_FRENCH));
            // Only the tail is compared, ignoring anything recorded earlier; an event for Canadian
            // French would shift the tail to end with its locale.
            assertEquals(List.of("de-DE", "en"), seen.subList(seen.size() - 2, seen.size()));
        } finally {
            LocaleEvents.onLocaleChange.remove(listener);
        }
    }

    private static Configuration withLocale(Application app, Locale locale) {
        // Copies the current configuration, so only the locale differs from what the app already
        // has.
        Configuration c = new Configuration(app.getResources().getConfiguration());
        c.setLocale(locale);
        return c;
    }
}
