package app.billing;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import rs.lib.mp.event.Signal;

import rs.lib.mp.event.Event;
import rs.lib.mp.task.Task;

/**
 * Purchase events arrive through getPurchaseObservable; release with dispose and forward activity
 * results to handleActivityResult.
 */
public interface BillingService {
    Signal<Event> getPurchaseObservable();
    List<ProductInfo> getSkuDetails();
    List<Purchase> getPurchases();
    Task querySkuDetails(ArrayList<String> mSkus);
    void launchPurchaseFlow(Activity activity, int rc, String sku, ArrayList<String> oldSkus, String type);
    void dispose();
    /** Connects to the store, then reads the purchases it holds. */
    void connect();
    /** Reads the purchases again, as a user's "restore purchases" asks. */
    void restorePurchases();
    /** Reads the purchases again, e.g. on return from the store's manage page. */
    void refreshPurchases();
    void handleActivityResult(Intent data);
}
