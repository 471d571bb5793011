/*
 * Checks the consent controller of the main fragment in two regions, set with the consent SDK's
 * debug geography. The app is started through BannerControllerTest.startApp. In the EEA case a
 * consent form is shown as an AlertDialog and answered by tapping its button.
 */
package yo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.DebugGeography;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import yo.app.view.ads.BannerControllerTest;
import yo.host.model.prefs.ConsentPreferences;

@RunWith(RobolectricTestRunner.class)
public class ConsentControllerTest {

    private static ConsentController consentOf(MainActivity activity) {
        MainFragment fragment = (MainFragment) activity.getSupportFragmentManager().findFragmentById(yo.app.R.id.fragment_container);
        return fragment.getApp().getConsentController();
    }

    @Test
    public void outsideTheEeaAdsArePersonalized() throws InterruptedException {
        ConsentController consent = consentOf(BannerControllerTest.startApp());
        // With the default geography no consent is needed and personalized ads are allowed.
        assertFalse(consent.needsConsent());
        assertTrue(consent.isPersonalizedAdsAllowed());
    }

    @Test
    public void inTheEeaTheFormsChoiceMakesAdsNonPersonalized() throws InterruptedException {
        // Must be set before the app starts, so the controller's first check already sees the EEA.
        ConsentInformation.getInstance(RuntimeEnvironment.getApplication()).setDebugGeography(DebugGeography.DEBUG_GEOGRAPHY_EEA);
        ConsentController consent = consentOf(BannerControllerTest.startApp());
        int[] events = {0};
        // Counts consent events; the choice below must raise exactly one.
        consent.consentEvent.add((rs.lib.mp.event.EventListener<Object>) e -> events[0]++);

        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button is the choice for non-personalized ads.
        form.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(consent.needsConsent());
        assertFalse(consent.isPersonalizedAdsAllowed());
        // The choice is saved in preferences as "NON_PERSONALIZED".
        assertEquals("NON_PERSONALIZED", ConsentPreferences.getStatus());
        assertEquals(1, events[0]);
    }
}
