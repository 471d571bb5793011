/*
 * Reads and writes one boolean inside the "debug" JSON object of the shared options, through the
 * read and write accesses of Options.
 */
package yo.host.settings.debug;

import org.json.JSONException;
import org.json.JSONObject;

import yo.lib.model.repository.Options;

/**
 * Developer switches kept in the options file under "debug".
 */
public final class DebugSettings {
    private static final String NODE = "debug";
    private static final String FPS_VISIBLE = "fpsVisible";

    private DebugSettings() {
    }

    /** Whether the FPS and memory overlay shows. */
    public static boolean isFpsVisible() {
        JSONObject debug = Options.INSTANCE.getRead().getJson().optJSONObject(NODE);
        // A missing "debug" object or a missing key reads as false.
        return debug != null && debug.optBoolean(FPS_VISIBLE, false);
    }

    public static void setFpsVisible(boolean value) {
        Options.Access write = Options.INSTANCE.getWrite();
        JSONObject json = write.getJson();
        try {
            // An existing "debug" object is reused so its other keys survive; a new one is made
            // and attached only when it is absent.
            JSONObject debug = json.optJSONObject(NODE);
            if (debug == null) {
                debug = new JSONObject();
                json.put(NODE, debug);
            }
            debug.put(FPS_VISIBLE, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        write.apply();
    }
}
