/*
 * Caches the debug server address in a static field. load reads it from the preferences, and
 * getServerUrl returns null until then. setServerUrl updates both the field and the stored value.
 */
package yo.host.model.options;

/**
 * Developer options. The server address option points the app at another server (a local one
 * in tests); it is read only in debug builds.
 */
public class DebugOptions {
    public static final String KEY_SERVER_URL = "debug_server_url";

    private static String serverUrl;

    /** Reads the options from the preferences (by OptionsLoadTask at start). */
    public static void load() {
        serverUrl = PreferenceStore.getString(KEY_SERVER_URL);
    }

    public static String getServerUrl() {
        return serverUrl;
    }

    public static void setServerUrl(String value) {
        serverUrl = value;
        PreferenceStore.putString(KEY_SERVER_URL, value);
    }
}
