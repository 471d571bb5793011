/*
 * Drives RemoteConfigController with values set through FirebaseRemoteConfig.publish, which the
 * next fetch returns. It checks the defaults, the one-hour download gate, the change events after
 * a fetch, the discount switching the yearly product, and the monthly product for AppStore.HUAWEI.
 * tearDown publishes an empty map and restores the Play store, so later tests fetch defaults
 * again.
 */
package yo.host.remoteconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import yo.host.HostApp;
import yo.host.model.AppStore;
import yo.host.model.PlatformInfo;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigControllerTest {

    @After
    public void tearDown() {
        FirebaseRemoteConfig.publish(new HashMap<>());
        PlatformInfo.setAppStore(AppStore.PLAY_STORE);
    }

    @Test
    public void fetchedValuesReplaceTheDefaultsAndTellTheListeners() {
        // Lets the fetch that the app start began finish first.
        shadowOf(Looper.getMainLooper()).idle();
        RemoteConfigController controller = HostApp.getInstance().getRemoteConfig();
        // Before any server values arrive, the yearly SKU comes from the defaults, and the
        // purchase store reads the same one.
        assertEquals("unlimited_yearly", controller.getSku("year_sku"));
        assertEquals("unlimited_yearly", HostApp.getInstance().getSubscriptionManager().getPurchaseStore().getYearlySku());
        // The start fetched an hour's values already
        assertFalse(controller.shouldDownload());

        Map<String, String> server = new HashMap<>();
        server.put("subscription_discount_percent", "30");
        server.put("year_sku", "unlimited_yearly_2");
        FirebaseRemoteConfig.publish(server);
        int[] changes = {0};
        // Counts change events; the cast picks the listener type for the lambda.
        controller.getChangeListeners().add((rs.lib.mp.event.EventListener<Object>) value -> changes[0]++);
        // Clears the last attempt, so a download is due again within the hour.
        RemoteConfigController.resetAttempt();
        assertTrue(controller.shouldDownload());
        controller.createDownloadTask().start();
        // The download task completes on the main looper.
        shadowOf(Looper.getMainLooper()).idle();

        // One fetch gives exactly one change event, however many values changed.
        assertEquals(1, changes[0]);
        assertEquals("unlimited_yearly_2", controller.getSku("year_sku"));
        // A non-zero subscription_discount_percent turns hasDiscount on.
        assertTrue(controller.getHasDiscount());
        // A sale sells the sale product instead of the regular yearly one
        assertEquals("yearly_40_off", HostApp.getInstance().getSubscriptionManager().getPurchaseStore().getYearlySku());
    }

    @Test
    public void theHuaweiStoreSellsItsOwnMonthlyProduct() {
        RemoteConfigController controller = HostApp.getInstance().getRemoteConfig();
        assertEquals("unlimited_monthly", controller.getSku("month_sku"));
        // Only the monthly SKU depends on the store; the yearly one stays the default.
        PlatformInfo.setAppStore(AppStore.HUAWEI);
        assertEquals("unlimited_monthly_fixed", controller.getSku("month_sku"));
        assertEquals("unlimited_yearly", controller.getSku("year_sku"));
    }
}
