/*
 * Reads the premium-hidden switch from the app's remote config through the HostApp instance on
 * every call.
 */
package yo.host.model.feature;

import yo.host.HostApp;

/** Switches of app features, set from the remote config. */
public final class FeatureFlags {
    private FeatureFlags() {
    }

    /** Premium marks are hidden: every landscape shows as free. */
    public static boolean isPremiumHidden() {
        return HostApp.getInstance().getRemoteConfig().getBoolean("premium_hidden");
    }
}
