/*
 * Exercises SubscriptionActivity against LocalBillingClient, whose next purchase flow or held
 * purchases each test sets up beforehand. Before each test a fresh RSA key pair is made and its
 * public half is installed as GoogleBillingManager.publicKey. Purchase JSON is signed with the
 * private half, or with another key, so the tests can tell an accepted purchase from a dropped
 * one. Screens are opened by replaying the intent the main screen's PurchaseLauncher starts, and
 * the sale reminder is checked through PreferenceStore values.
 */
package yo.activity.subscription;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.billingclient.api.LocalBillingClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;

import yo.activity.MainActivity;
import yo.app.R;
import yo.host.HostApp;
import yo.host.billing.GoogleBillingManager;
import yo.host.billing.PurchaseLauncher;
import yo.host.billing.PurchaseStore;
import yo.host.model.options.PreferenceStore;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionActivityTest {
    /**
     * Purchase record returned by the billing client; the whole string is signed, so any edit to
     * it is covered because sign() runs in each test.
     */
    private static final String YEARLY = "{\"productId\":\"unlimited_yearly\",\"purchaseTime\":1700000000000,"
            + "\"purchaseState\":0,\"purchaseToken\":\"token-1\",\"orderId\":\"order-1\",\"autoRenewing\":true}";

    private KeyPair storeKeys;

    @Before
    public void setUp() throws Exception {
        // Reset in both setUp and tearDown, so no queued flow or held purchase carries over
        // between tests.
        LocalBillingClient.reset();
        storeKeys = newKeys();
        // The public key's standard encoding, Base64-encoded, becomes the billing manager's key
        // for this test.
        GoogleBillingManager.publicKey = Base64.getEncoder().encodeToString(storeKeys.getPublic().getEncoded());
    }

    @After
    public void tearDown() {
        LocalBillingClient.reset();
        // The static key field is put back to its default text, so later tests see it as before.
        GoogleBillingManager.publicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
    }

    /**
     * A fresh 1024-bit RSA pair on each call; the dropped-purchase test makes a second pair in
     * order to sign with a key the manager does not hold.
     */
    static KeyPair newKeys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        return generator.generateKeyPair();
    }

    /**
     * Signs the JSON's bytes, in the platform's default charset, with SHA1withRSA and returns the
     * signature in Base64, the form payNextFlow and addPurchase take alongside the JSON.
     */
    static String sign(String json, PrivateKey key) throws Exception {
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(key);
        signature.update(json.getBytes());
        return Base64.getEncoder().encodeToString(signature.sign());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The subscription screen as the main screen's purchase launcher opens it. */
    private SubscriptionActivity openFromMainScreen(boolean sale) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        if (sale) {
            PurchaseLauncher.launch(main, true);
        } else {
            PurchaseLauncher.launch(main, 0);
        }
        Intent intent = shadowOf(main).getNextStartedActivity();
        SubscriptionActivity activity = Robolectric.buildActivity(SubscriptionActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * Purchase store of the app-wide subscription manager, where an accepted purchase ends up.
     */
    private static PurchaseStore store() {
        return HostApp.getInstance().getSubscriptionManager().getPurchaseStore();
    }

    @Test
    public void buysTheYearlyPlanShownWithTheStorePrices() throws Exception {
        SubscriptionActivity activity = openFromMainScreen(false);
        ViewGroup variants = activity.findViewById(R.id.variants);
        // Three plan rows. The first row's summary works out as 23.99 / 12 ≈ 2.00 a month, about
        // 80% of the second row's 2.49, hence "Save 20%".
        assertEquals(3, variants.getChildCount());
        assertEquals("€23.99", ((TextView) variants.getChildAt(0).findViewById(R.id.price)).getText().toString());
        assertEquals("€2.00/Month - Save 20%", ((TextView) variants.getChildAt(0).findViewById(R.id.summary)).getText().toString());
        assertEquals("€2.49", ((TextView) variants.getChildAt(1).findViewById(R.id.price)).getText().toString());

        // The flow is queued before the click, so the purchase sheet the click opens pays with
        // this signed record.
        LocalBillingClient.payNextFlow(YEARLY, sign(YEARLY, storeKeys.getPrivate()));
        activity.findViewById(R.id.button).performClick();
        idle();

        // A verified purchase closes the screen, stores the yearly subscription and makes the
        // license unlimited.
        assertTrue(activity.isFinishing());
        assertEquals("unlimited_yearly", store().getSubscription().getSku());
        assertTrue(HostApp.getInstance().getLicenseManager().isUnlimited());
    }

    @Test
    public void aPurchaseSignedWithAnotherKeyIsDropped() throws Exception {
        SubscriptionActivity activity = openFromMainScreen(false);
        LocalBillingClient.payNextFlow(YEARLY, sign(YEARLY, newKeys().getPrivate()));
        activity.findViewById(R.id.button).performClick();
        idle();

        // A signature from a different key leaves the screen open and the store empty.
        assertFalse(activity.isFinishing());
        assertNull(store().getSubscription());
    }

    @Test
    public void anUnpaidSheetBuysNothing() {
        SubscriptionActivity activity = openFromMainScreen(false);
        // No flow was queued with payNextFlow, so the sheet ends without a purchase.
        activity.findViewById(R.id.button).performClick();
        idle();

        assertFalse(activity.isFinishing());
        assertNull(store().getSubscription());
    }

    @Test
    public void restoreFindsTheSubscriptionTheStoreHolds() throws Exception {
        SubscriptionActivity activity = openFromMainScreen(false);
        LocalBillingClient.addPurchase(YEARLY, sign(YEARLY, storeKeys.getPrivate()));
        // Restore reads the purchases the client already holds instead of starting a flow.
        activity.findViewById(R.id.restore_purchases).performClick();
        idle();

        assertTrue(activity.isFinishing());
        assertEquals("unlimited_yearly", store().getSubscription().getSku());
    }

    @Test
    public void eachAcceptedSaleReminderWaitsTwiceAsLong() {
        // The delay starts at 1000 ms; accepting one sale reminder must double it.
        PreferenceStore.putLong("saleDelay", 1000L);
        long before = PreferenceStore.currentTime();
        // The activity is built with the sale and reminder extras and destroyed right away, which
        // counts as accepting the reminder.
        Robolectric.buildActivity(SubscriptionActivity.class,
                new Intent().putExtra("saleMode", true).putExtra("reminder", true)).setup().destroy();

        // 1000 becomes 2000, while the next sale time lies between before + 1000 and now + 1000,
        // so it was scheduled with the old delay.
        assertEquals(2000L, PreferenceStore.getLong("saleDelay"));
        long due = PreferenceStore.getLong("sale");
        assertTrue(due >= before + 1000L && due <= PreferenceStore.currentTime() + 1000L);
    }
}
