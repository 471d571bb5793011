/*
 * Binds an inflated native-ad slot, under the key "slot", to a NativeBannerViewController and
 * idles so the ad can load. It then checks that the ad's headline and call-to-action text fill the
 * slot's container while the stub is hidden. Stopping the same key must show the stub again and
 * empty the container with no further idle.
 */
package yo.app.view.ads;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import yo.activity.MainActivity;
import yo.app.R;

@RunWith(RobolectricTestRunner.class)
public class NativeBannerViewControllerTest {

    @Test
    public void aBoundSlotShowsTheNativeAdInItsOwnViewsAndStopShowsTheStub() throws InterruptedException {
        MainActivity activity = BannerControllerTest.startApp();
        View slot = activity.getLayoutInflater().inflate(R.layout.native_ad_slot, null);
        NativeBannerViewController controller = new NativeBannerViewController(false);

        controller.bindView("slot", slot);
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup container = slot.findViewById(R.id.ad_container);
        assertEquals(View.VISIBLE, container.getVisibility());
        assertEquals(View.GONE, slot.findViewById(R.id.stub).getVisibility());
        assertEquals("Test Ad", ((TextView) container.findViewById(R.id.ad_headline)).getText().toString());
        assertEquals("Open", ((Button) container.findViewById(R.id.ad_call_to_action)).getText().toString());

        // The key must match the one passed to bindView; the assertions that follow run without
        // idling.
        controller.stop("slot");
        assertEquals(View.VISIBLE, slot.findViewById(R.id.stub).getVisibility());
        assertEquals(0, container.getChildCount());
    }
}
