// Stands in for Firebase Remote Config (com.google.firebase:firebase-config is not served): the
// app's defaults from an XML resource, and a fetch from a server that holds no values unless a
// test publishes some (publish); activate() puts the fetched values in force.
package com.google.firebase.remoteconfig;

import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import rs.lib.mp.ContextHolder;

public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;
    private static final Map<String, String> server = new HashMap<>();

    private final Map<String, String> defaults = new HashMap<>();
    private Map<String, String> fetched;
    private final Map<String, String> active = new HashMap<>();

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    /** A test's call: the values the server answers from now on. */
    public static synchronized void publish(Map<String, String> values) {
        server.clear();
        server.putAll(values);
    }

    /** Reads a defaults map: entry elements holding a key and a value. */
    public Task<Void> setDefaultsAsync(int resourceId) {
        defaults.clear();
        try (XmlResourceParser parser = ContextHolder.getContext().getResources().getXml(resourceId)) {
            String tag = null;
            String key = null;
            String value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.TEXT) {
                    if ("key".equals(tag)) {
                        key = parser.getText();
                    } else if ("value".equals(tag)) {
                        value = parser.getText();
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    if ("entry".equals(parser.getName()) && key != null) {
                        defaults.put(key, value == null ? "" : value);
                        key = null;
                        value = null;
                    }
                    tag = null;
                }
            }
        } catch (Exception e) {
            return Tasks.forException(e);
        }
        return Tasks.forResult(null);
    }

    /**
     * Ignores the interval and copies the published values every time, while Firebase throttles
     * fetches within the interval.
     */
    public Task<Void> fetch(long minimumFetchIntervalInSeconds) {
        synchronized (FirebaseRemoteConfig.class) {
            fetched = new HashMap<>(server);
        }
        return Tasks.forResult(null);
    }

    /** True when fetched values were put in force. */
    public Task<Boolean> activate() {
        if (fetched == null) {
            return Tasks.forResult(false);
        }
        active.clear();
        active.putAll(fetched);
        fetched = null;
        return Tasks.forResult(true);
    }

    private String value(String key) {
        String v = active.get(key);
        return v != null ? v : defaults.get(key);
    }

    public Set<String> getKeysByPrefix(String prefix) {
        Set<String> keys = new HashSet<>();
        for (String k : defaults.keySet()) {
            if (k.startsWith(prefix)) keys.add(k);
        }
        for (String k : active.keySet()) {
            if (k.startsWith(prefix)) keys.add(k);
        }
        return keys;
    }

    public String getString(String key) {
        String v = value(key);
        return v == null ? "" : v;
    }

    /**
     * An active value that won't parse gives 0 here, while Firebase falls back to the default
     * value first.
     */
    public long getLong(String key) {
        String v = value(key);
        try {
            return v == null ? 0L : Long.parseLong(v.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /**
     * Firebase also takes t and y as true, and it falls back to the default for a value that
     * matches neither its true forms nor its false forms.
     */
    public boolean getBoolean(String key) {
        String v = value(key);
        return v != null && ("true".equalsIgnoreCase(v.trim()) || "1".equals(v.trim()) || "yes".equalsIgnoreCase(v.trim()) || "on".equalsIgnoreCase(v.trim()));
    }
}
