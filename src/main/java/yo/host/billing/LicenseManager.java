/*
 * Mirrors the purchase store's subscription flag in unlimited and signals onChange only when the
 * flag really changes.
 */
package yo.host.billing;

import rs.lib.mp.event.Signal;

/**
 * Whether the app is unlocked by a subscription. update() re-reads the subscription state and
 * tells the listeners when the licence changed.
 */
public final class LicenseManager {
    public final Signal<Object> onChange = new Signal<>();
    private final PurchaseStore purchaseStore;
    private boolean unlimited;

    public LicenseManager(PurchaseStore purchaseStore) {
        this.purchaseStore = purchaseStore;
    }

    public boolean isUnlimited() {
        return unlimited;
    }

    public void update() {
        boolean value = purchaseStore.getHasSubscription();
        // Since unlimited starts false, a first update that finds no subscription dispatches
        // nothing.
        if (value == unlimited) {
            return;
        }
        unlimited = value;
        onChange.dispatch(null);
    }
}
