package rs.lib.android.json;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Null-safe reads and writes on org.json objects, for the options tree.
 */
public final class JsonStorage {
    private JsonStorage() {
    }

    /** The child object under key; made and attached when create is set, else null when absent. */
    public static JSONObject getObject(JSONObject parent, String key, boolean create) {
        if (parent == null) {
            return create ? new JSONObject() : null;
        }
        JSONObject child = parent.optJSONObject(key);
        if (child == null && create) {
            child = new JSONObject();
            putObject(parent, key, child);
        }
        return child;
    }

    public static JSONObject optObject(JSONObject parent, String key) {
        return parent == null ? null : parent.optJSONObject(key);
    }

    public static void putObject(JSONObject parent, String key, JSONObject value) {
        try {
            parent.put(key, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void putBoolean(JSONObject parent, String key, boolean value) {
        if (parent == null) {
            return;
        }
        try {
            parent.put(key, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** False when absent or not a boolean. */
    public static boolean getBoolean(JSONObject parent, String key) {
        return parent != null && parent.optBoolean(key, false);
    }

    /** A null value removes the key. */
    public static void putString(JSONObject parent, String key, String value) {
        if (parent == null) {
            return;
        }
        if (value == null) {
            parent.remove(key);
            return;
        }
        try {
            parent.put(key, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String getString(JSONObject parent, String key) {
        if (parent == null || parent.isNull(key) || !parent.has(key)) {
            return null;
        }
        return parent.optString(key, null);
    }

    public static void remove(JSONObject parent, String key) {
        if (parent != null) {
            parent.remove(key);
        }
    }

    /** Null when text is not a JSON object. */
    public static JSONObject toJsonObject(String text) {
        if (text == null) {
            return null;
        }
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            return null;
        }
    }

    public static String toJsonString(JSONObject object) {
        return object.toString();
    }
}
