/*
 * Checks that a monthly subscriber can switch to the yearly plan on the subscription settings
 * screen. LocalBillingClient holds a signed monthly purchase before the activity starts, and it
 * pays the next purchase flow with a signed yearly one. Both purchases are signed with a fresh RSA
 * key whose public half is put into GoogleBillingManager.publicKey, so their signatures check out.
 * tearDown empties the client and restores the static key, so nothing carries over to later tests.
 */
package yo.host.ui.options;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.android.billingclient.api.LocalBillingClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

import yo.app.R;
import yo.host.HostApp;
import yo.host.billing.GoogleBillingManager;
import yo.lib.android.view.CheckedPropertyView;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionSettingsActivityTest {

    @After
    public void tearDown() {
        LocalBillingClient.reset();
        GoogleBillingManager.publicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
    }

    /**
     * Returns the Base64 SHA1withRSA signature over the JSON's bytes in the platform default
     * charset, signed with the private key of the given pair.
     */
    private static String sign(String json, KeyPair keys) throws Exception {
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(keys.getPrivate());
        signature.update(json.getBytes());
        return Base64.getEncoder().encodeToString(signature.sign());
    }

    @Test
    public void aMonthlySubscriberChangesToTheYearlyPlan() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // Each run gets a new key pair, so the signatures made below are valid only against the
        // public key installed next.
        generator.initialize(1024);
        KeyPair keys = generator.generateKeyPair();
        // The public key goes in as its X.509 encoding in Base64.
        GoogleBillingManager.publicKey = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
        String monthly = "{\"productId\":\"unlimited_monthly\",\"purchaseTime\":1,\"purchaseState\":0,"
                + "\"purchaseToken\":\"month-token\",\"orderId\":\"m1\",\"autoRenewing\":true}";
        // The purchase exists before the activity is built, so the screen opens with an active
        // monthly subscription.
        LocalBillingClient.addPurchase(monthly, sign(monthly, keys));
        SubscriptionSettingsActivity activity = Robolectric.buildActivity(SubscriptionSettingsActivity.class).setup().get();
        // Runs the queued billing callbacks, so the purchase store and the views reflect the
        // monthly purchase.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("unlimited_monthly", HostApp.getInstance().getSubscriptionManager().getPurchaseStore().getSubscription().getSku());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.subscription_plan_section).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cancel_subscription_button).getVisibility());
        ListView plans = activity.findViewById(R.id.plan_list);
        // Position 1 of the plan list is the yearly plan, and its title carries the price.
        View yearly = plans.getAdapter().getView(1, null, plans);
        assertEquals("1 Year (€23.99)", ((CheckedPropertyView) yearly).getTitle().toString());
        ((CheckedPropertyView) yearly).setChecked(false);
        ((CheckedPropertyView) yearly).setChecked(true);
        assertTrue(activity.findViewById(R.id.update_subscription_button).isEnabled());

        String yearly2 = "{\"productId\":\"unlimited_yearly\",\"purchaseTime\":2,\"purchaseState\":0,"
                + "\"purchaseToken\":\"year-token\",\"orderId\":\"y1\",\"autoRenewing\":true}";
        // Queues the purchase that the next billing flow returns; the update click below starts
        // that flow.
        LocalBillingClient.payNextFlow(yearly2, sign(yearly2, keys));
        activity.findViewById(R.id.update_subscription_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("unlimited_yearly", HostApp.getInstance().getSubscriptionManager().getPurchaseStore().getSubscription().getSku());
        // Once the yearly plan is the subscription, the plan section is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.subscription_plan_section).getVisibility());
    }
}
