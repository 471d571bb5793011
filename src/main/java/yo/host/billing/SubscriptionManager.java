/*
 * Connects the billing service to the PurchaseStore. startBilling must be called first: it loads
 * the persisted billing state, takes the BillingService from HostApp's billing controller,
 * subscribes to its purchase notifications, connects and starts a product query. On each
 * notification the listener picks a monthly or yearly purchase from the service's list, passes it,
 * or null, to the store, and flags the store for sync. createProductQuery builds the product id
 * list from remote config, with defaults.
 */
package yo.host.billing;

import java.util.ArrayList;
import java.util.List;

import app.billing.BillingService;
import app.billing.Purchase;
import rs.lib.android.system.UrlLauncher;

import rs.lib.mp.Diagnostics;
import rs.lib.mp.task.Task;
import rs.lib.mp.task.CompositeTask;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

import yo.host.HostApp;
import yo.host.model.AppStore;
import yo.host.model.PlatformInfo;
import yo.host.remoteconfig.RemoteConfigController;

public final class SubscriptionManager {
    private BillingService billingManager;
    /**
     * Only added in startBilling, so getBillingManager is already set whenever this runs.
     */
    private final EventListener<Event> billingListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            List<Purchase> purchases = SubscriptionManager.this.getBillingManager().getPurchases();
            dispatchSubscriptions(SubscriptionManager.this, purchases);
            SubscriptionManager.this.getPurchaseStore().needsSync = true;
        }
    };

    /**
     * Keeps the last purchase whose SKU contains "monthly" or "yearly". For example, ["coins",
     * "unlimited_monthly", "yearly_40_off"] gives yearly_40_off. An empty or unmatched list gives
     * null, which makes the store drop its subscription.
     */
    private final Purchase pickSubscription(List<? extends Purchase> list) {
        Purchase current = null;

        for (Purchase p : list) {
            String productId = p.getSku();
            if (!productId.contains("monthly") && !productId.contains("yearly")) {
                continue;
            }

            current = p;
        }

        return current;
    }

    private final void applySubscriptionList(List<? extends Purchase> purchases) {
        Purchase subscription = this.pickSubscription(purchases);
        purchaseStore.updatePurchase(subscription);
        purchaseStore.saveIfDirty();
    }

    public static void dispatchSubscriptions (SubscriptionManager manager, List <Purchase> purchases) {
        manager.applySubscriptionList (purchases);
    }

    /**
     * A null SKU falls back to its default, while an empty string leaves that product out, so
     * remote config can exclude one. For example, month "" with year and sale both null gives
     * [unlimited_yearly, yearly_40_off], and the missing year SKU is reported.
     */
    public final Task createProductQuery() {
        ArrayList<String> productIds = new ArrayList<>();

        RemoteConfigController remoteConfig = HostApp.geti().getRemoteConfig();
        String monthSku = remoteConfig.getSku("month_sku");
        if (monthSku == null) {
            monthSku = "unlimited_monthly";
        }
        if (!"".equals(monthSku)) {
            productIds.add(monthSku);
        }
        String yearSku = remoteConfig.getSku("year_sku");
        if (yearSku == null) {
            Diagnostics.scope.report(new IllegalStateException("yearSku is null"));
            yearSku = "unlimited_yearly";
        }
        if (!"".equals(yearSku)) {
            productIds.add(yearSku);
        }
        String saleYearSku = remoteConfig.getSku("sale_year_sku");
        if (saleYearSku == null) {
            saleYearSku = "yearly_40_off";
        }
        if (!"".equals(saleYearSku)) {
            productIds.add(saleYearSku);
        }

        // The query is wrapped in a composite task that the caller must start.
        CompositeTask group = new CompositeTask();
        group.add(getBillingManager().querySkuDetails(productIds));

        return group;
    }

    private final PurchaseStore purchaseStore = new PurchaseStore();

    public final BillingService getBillingManager() {
        return this.billingManager;
    }

    public final PurchaseStore getPurchaseStore() {
        return this.purchaseStore;
    }

    public final void startBilling() {
        // Stored state loads first, so updatePurchase compares incoming purchases against the
        // restored subscription.
        purchaseStore.loadBillingJson();

        BillingService billingManager = HostApp.geti().billingController.getManager();
        // Throws when the billing controller has no manager.
        if (billingManager == null) {
            throw new IllegalStateException("Required value was null.".toString());
        }
        this.billingManager = billingManager;
        // Because the listener is subscribed before connect, any purchase notification sent while
        // connecting already has a receiver.
        getBillingManager().getPurchaseObservable().add(this.billingListener);
        getBillingManager().connect();

        createProductQuery().start();
    }

    public final void openManageSubscription(Purchase purchase) {
        String sku = purchase.getSku();
        // Chooses the subscription management page by PlatformInfo.appStore and passes the
        // purchase's SKU; the package name is fixed in both addresses.
        if (PlatformInfo.appStore == AppStore.HUAWEI) {
            UrlLauncher.open("pay://com.huawei.hwid.external/subscriptions?package=yo.app.free&appid=YOUR_APP_ID&sku=" + sku);
        } else {
            UrlLauncher.open("https://play.google.com/store/account/subscriptions?sku=" + sku + "&package=yo.app.free");
        }

    }
}
