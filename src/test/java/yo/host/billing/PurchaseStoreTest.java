/*
 * Checks that PurchaseStore keeps the subscription in the options under "billing". updatePurchase
 * saves the purchase together with its signature and the pending-change flag. Options.reload drops
 * what is held in memory, so a new store's loadBillingJson has to read back what was saved. A null
 * purchase clears the record, and a saved purchase that has no signature is not restored.
 */
package yo.host.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.billing.Purchase;
import yo.lib.model.repository.Options;

@RunWith(RobolectricTestRunner.class)
public class PurchaseStoreTest {
    /**
     * A monthly purchase in the store's JSON form, with purchaseState 0 and auto-renewal on.
     */
    private static final String MONTHLY = "{\"productId\":\"unlimited_monthly\",\"purchaseTime\":5,\"purchaseState\":0,"
            + "\"purchaseToken\":\"t\",\"orderId\":\"o\",\"autoRenewing\":true}";

    @Test
    public void theSubscriptionIsSavedAndComesBackOnTheNextStart() throws Exception {
        PurchaseStore store = new PurchaseStore();
        // The signature string is passed in as it stands and must come back unchanged.
        store.updatePurchase(new Purchase(MONTHLY, "c2lnbmF0dXJl"));
        assertTrue(store.getChangePending());
        // Reloading makes the next store read the saved options rather than what this store holds.
        Options.reload();

        PurchaseStore next = new PurchaseStore();
        next.loadBillingJson();
        assertEquals("unlimited_monthly", next.getSubscription().getSku());
        assertEquals("c2lnbmF0dXJl", next.getSubscription().getSignature());
        assertTrue(next.getHasSubscription());
        // The pending change was saved with the purchase
        assertTrue(next.getChangePending());

        // A lapsed subscription is cleared on disk too
        next.updatePurchase(null);
        Options.reload();
        PurchaseStore third = new PurchaseStore();
        third.loadBillingJson();
        assertNull(third.getSubscription());
        assertFalse(third.getHasSubscription());
    }

    @Test
    public void aSavedPurchaseWithoutItsSignatureIsNotRestored() throws Exception {
        // Only "purchase" is saved under the subscription, with no signature next to it.
        JSONObject subscription = new JSONObject().put("purchase", new JSONObject(MONTHLY));
        // This writes straight into the options' JSON, bypassing updatePurchase.
        Options.getWrite().getJson().put("billing", new JSONObject().put("subscription", subscription));
        Options.getWrite().invalidate();

        PurchaseStore store = new PurchaseStore();
        store.loadBillingJson();
        assertNull(store.getSubscription());
    }
}
