package yo.host.model.features;

import rs.lib.mp.Config;

/**
 * Features still being tried out (such as opening the inspector folder by scrolling): on in debug
 * and beta builds.
 */
public final class HostFeatures {
    private HostFeatures() {
    }

    public static boolean isEnabled() {
        return Config.isDebug || Config.isBeta;
    }
}
