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
    void handleActivityResult(Intent data);
}
