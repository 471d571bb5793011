/*
 * Holds the app's current subscription purchase and persists it in the "billing" section of the
 * options JSON. loadBillingJson restores the purchase and the changePending flag. updatePurchase
 * takes new purchase data from billing and writes it through saveIfDirty. When the product
 * changes, it also raises changePending and dispatches a "change" event, and completeChangePending
 * clears that flag once the change is handled. hasSubscription mirrors whether a purchase is held,
 * and the license manager is updated each time it flips.
 */
package yo.host.billing;

import org.json.JSONException;
import org.json.JSONObject;

import app.billing.Purchase;
import app.util.Strings;
import rs.lib.android.json.JsonStorage;
import rs.lib.mp.event.Signal;

import rs.lib.mp.Diagnostics;
import rs.lib.mp.event.Event;

import yo.host.HostApp;
import yo.host.remoteconfig.RemoteConfigController;
import yo.lib.model.repository.Options;

public final class PurchaseStore {
    public Signal<Event> listeners = new Signal<>();
    public boolean needsSync;
    private Purchase subscription;
    /**
     * Set by markDirty and cleared only after writeBillingJson has run.
     */
    private boolean dirty;
    /**
     * Persisted; set when the held product changes, including to or from none, and cleared only by
     * completeChangePending.
     */
    private boolean changePending;
    private boolean hasSubscription;

    private final void markDirty() {
        this.dirty = true;
    }

    /**
     * Compares against the cached flag, so the license manager updates only on a switch between
     * having and not having a purchase.
     */
    private final void updateSubscriptionFlag() {
        boolean hasSubscription = this.subscription != null;
        if (this.hasSubscription == hasSubscription) {
            return;
        }
        this.hasSubscription = hasSubscription;
        HostApp.geti().getLicenseManager().update();
    }

    private final void writeBillingJson() {
        JSONObject billingJson = JsonStorage.getObject(Options.getWrite().getJson(), "billing", true);
        JSONObject subscriptionJson = JsonStorage.getObject(billingJson, "subscription", true);
        JsonStorage.putBoolean(billingJson, "changePending", this.changePending);
        // Reset the stored purchase before writing the current one
        JsonStorage.remove(subscriptionJson, "purchase");
        // Clearing the signature alongside the purchase means no stale signature survives when no
        // purchase is written.
        JsonStorage.putString(subscriptionJson, "signature", null);

        Purchase subscription = this.subscription;
        if (subscription != null) {
            JSONObject purchaseJsonObj = JsonStorage.toJsonObject(subscription.getJson());
            // If the purchase JSON cannot be turned into an object, the stored purchase stays
            // empty and the raw JSON is attached to the diagnostics report.
            if (purchaseJsonObj != null) {
                JsonStorage.putObject(subscriptionJson, "purchase", purchaseJsonObj);
                JsonStorage.putString(subscriptionJson, "signature", subscription.getSignature());
            } else {
                Diagnostics.scope.put("purchase-json", subscription.getJson());
                Diagnostics.scope.report(new IllegalStateException("Failed to parse purchase json"));
            }
        }

        Options.getWrite().invalidate();
    }

    /**
     * Writes the billing section only when something changed since the last write.
     */
    public final void saveIfDirty() {
        if (!this.dirty) {
            return;
        }

        writeBillingJson();
        // Cleared after the write, so a throwing write leaves the store dirty.
        this.dirty = false;
    }

    public final void completeChangePending() {
        // Calling this with no change pending is a usage error and throws.
        if (!this.changePending) {
            throw new IllegalStateException("myIsSubscriptionChangePending is false".toString());
        }
        this.changePending = false;
        this.markDirty();
        this.saveIfDirty();
    }

    public final String getMonthlySku() {
        RemoteConfigController remoteConfig = HostApp.geti().getRemoteConfig();
        String sku = remoteConfig.getSku("month_sku");
        // A null from remote config means no value is set, so the built-in product id is used.
        if (sku == null) {
            sku = "unlimited_monthly";
        }
        return sku;
    }

    public final Purchase getSubscription() {
        return this.subscription;
    }

    /**
     * With a discount of zero this returns year_sku, or its default. With any other discount it
     * returns sale_year_sku, or "yearly_40_off" when that is null; for example, a 30 percent
     * discount with no sale SKU gives "yearly_40_off".
     */
    public final String getYearlySku() {
        RemoteConfigController remoteConfig = HostApp.geti().getRemoteConfig();
        String discountNoSaleVal = remoteConfig.getSku("year_sku");
        if (discountNoSaleVal == null) {
            discountNoSaleVal = "unlimited_yearly";
        }
        long discountPercent = remoteConfig.getDiscountPercent();
        String discountSaleVal = remoteConfig.getSku("sale_year_sku");
        if (discountPercent == 0L) {
            return discountNoSaleVal;
        }

        return discountSaleVal != null ? discountSaleVal : "yearly_40_off";
    }

    public final boolean getChangePending() {
        return this.changePending;
    }

    public final boolean getHasSubscription() {
        return this.hasSubscription;
    }

    /**
     * changePending is restored before the purchase. A purchase without a signature is reported
     * and returns early, so updateSubscriptionFlag is skipped and hasSubscription keeps its
     * previous value.
     */
    public final void loadBillingJson() {
        JSONObject billingJson = JsonStorage.getObject(Options.getRead().getJson(), "billing", false);
        JSONObject subscriptionJson = JsonStorage.optObject(billingJson, "subscription");
        this.changePending = JsonStorage.getBoolean(billingJson, "changePending");
        JSONObject purchaseJsonObject = JsonStorage.optObject(subscriptionJson, "purchase");
        // Reset first, so a parse failure below leaves no purchase rather than an older one.
        this.subscription = null;
        if (purchaseJsonObject != null) {
            String signature = JsonStorage.getString(subscriptionJson, "signature");
            if (signature == null) {
                Diagnostics.scope.report(new IllegalStateException("Purchase signature is null"));
                return;
            } else {
                String purchaseJsonString = JsonStorage.toJsonString(purchaseJsonObject);

                try {
                    this.subscription = new Purchase(purchaseJsonString, signature);
                } catch (JSONException e) {
                    Diagnostics.scope.report(e);
                }
            }
        }

        updateSubscriptionFlag();
    }

    public final void updatePurchase (Purchase purchase) {
        // Going from none to none changes nothing.
        if (subscription == null && purchase == null) return;

        boolean sameSku = false;
        Purchase prev = subscription;
        if (purchase != null && prev != null) {
            sameSku = Strings.equal(prev.getSku(), purchase.getSku());
            // A purchase with the same SKU, time, state, order id and token as the held one is a
            // duplicate, and it returns without saving or notifying.
            if (sameSku
                    && prev.getPurchaseTime() == purchase.getPurchaseTime()
                    && prev.getPurchaseState() == purchase.getPurchaseState()
                    && Strings.equal(prev.getOrderId(), purchase.getOrderId())
                    && Strings.equal(prev.getToken(), purchase.getToken())) return;
        }

        // Any other difference replaces the stored purchase and saves it. For example, going from
        // a monthly to a yearly SKU makes sameSku false, so the flag updates, a change becomes
        // pending, and "change" is dispatched.
        subscription = purchase;

        markDirty();
        saveIfDirty();
        // A renewed purchase of the same product is not a subscription change
        if (sameSku) return;
        updateSubscriptionFlag();
        changePending = true;
        // A second save, because changePending was set after the first write.
        markDirty();
        saveIfDirty();

        listeners.dispatch(new Event("change"));
    }
}
