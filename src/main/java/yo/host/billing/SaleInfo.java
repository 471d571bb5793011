/*
 * Asks remote config for the sale discount on every call and keeps no copy of its own.
 */
package yo.host.billing;

import yo.host.remoteconfig.RemoteConfigController;

/** The running sale, as remote config sets it. */
public final class SaleInfo {
    private final RemoteConfigController remoteConfig;

    public SaleInfo(RemoteConfigController remoteConfig) {
        this.remoteConfig = remoteConfig;
    }

    /** The discount in percent; 0 when no sale is on. */
    public long getPercent() {
        return remoteConfig.getDiscountPercent();
    }
}
