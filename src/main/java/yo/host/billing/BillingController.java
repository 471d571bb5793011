/*
 * Creates the billing manager lazily on the first getManager call and keeps it until dispose.
 * dispose releases it and clears the field, so the next call builds a new one.
 */
package yo.host.billing;

import app.billing.BillingService;

/**
 * Owns the app's billing service: the Play Billing manager, made on first use and released by
 * dispose.
 */
public final class BillingController {
    private BillingService manager;

    public BillingService getManager() {
        if (manager == null) {
            manager = new GoogleBillingManager();
        }
        return manager;
    }

    public void dispose() {
        if (manager != null) {
            manager.dispose();
            manager = null;
        }
    }
}
