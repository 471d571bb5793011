/*
 * Saves the consent status string in its own private preferences file, apart from PreferenceStore.
 * getStatus returns null until setStatus has stored a value.
 */
package yo.host.model.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import rs.lib.mp.ContextHolder;

/**
 * The user's last consent choice, saved as a ConsentStatus name.
 */
public final class ConsentPreferences {
    private static final String FILE = "consent";
    private static final String KEY_STATUS = "status";

    private ConsentPreferences() {
    }

    private static SharedPreferences prefs() {
        return ContextHolder.getContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public static String getStatus() {
        return prefs().getString(KEY_STATUS, null);
    }

    public static void setStatus(String status) {
        // apply saves in the background, and the new value can be read at once.
        prefs().edit().putString(KEY_STATUS, status).apply();
    }
}
