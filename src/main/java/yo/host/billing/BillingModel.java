/*
 * Exposes billing state to the screens. The purchase store and the product list both come from the
 * SubscriptionManager, and the subscription mode follows the build's store.
 */
package yo.host.billing;

import java.util.Collections;
import java.util.List;

import app.billing.BillingService;
import app.billing.ProductInfo;

import yo.host.model.AppStore;
import yo.host.model.PlatformInfo;

/**
 * The billing state the screens read: the subscription held (subscriptionModel) and the store
 * products with their prices (skuModel).
 */
public final class BillingModel {
    /** The store products loaded so far. */
    public final class SkuModel {
        public List<ProductInfo> getItems() {
            // Until the manager has a billing service, the list is empty rather than null.
            BillingService service = subscriptionManager.getBillingManager();
            return service == null ? Collections.<ProductInfo>emptyList() : service.getSkuDetails();
        }
    }

    private final SubscriptionManager subscriptionManager;
    /**
     * There is one SkuModel per model, and as an inner class it asks the subscription manager
     * afresh on each call.
     */
    private final SkuModel skuModel = new SkuModel();

    public BillingModel(SubscriptionManager subscriptionManager) {
        this.subscriptionManager = subscriptionManager;
    }

    public PurchaseStore getSubscriptionModel() {
        return subscriptionManager.getPurchaseStore();
    }

    public SkuModel getSkuModel() {
        return skuModel;
    }

    /** The store sells subscriptions (Play and AppGallery); elsewhere the full version is bought once. */
    public boolean isSubscriptionMode() {
        AppStore store = PlatformInfo.store;
        // Only these three store values sell subscriptions, and every other AppStore value returns
        // false.
        return store == AppStore.PLAY_STORE || store == AppStore.BETA || store == AppStore.HUAWEI;
    }
}
