/*
 * Reads the host_features switch from the app's remote config through the HostApp instance on
 * every call and keeps no copy.
 */
package yo.host.model.features;

import yo.host.HostApp;

/**
 * The host's feature switch (opening the inspector folder by a vertical drag), set from the remote
 * config: "host_features", on by default.
 */
public final class HostFeatures {
    private HostFeatures() {
    }

    public static boolean isEnabled() {
        return HostApp.getInstance().getRemoteConfig().getBoolean("host_features");
    }
}
