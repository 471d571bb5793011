/*
 * Walks the first-launch location onboarding of MainActivity through its two outcomes. With GPS
 * on, the explanation, a granted permission and a simulated fix lead through the search fragment
 * to the detected place becoming home, with geolocation on. With location service off and the
 * permission denied, the IP location found meanwhile is offered on a confirmation fragment, and
 * accepting it makes it home. The location model is shared by the whole process, so it is saved as
 * JSON before each test and read back after.
 */
package yo.activity.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import yo.activity.MainActivity;
import yo.activity.MainActivityTest;
import yo.host.HostApp;
import yo.lib.mp.model.location.LocationInfos;
import yo.lib.mp.model.location.LocationModel;

@RunWith(RobolectricTestRunner.class)
public class LocationOnboardingControllerTest {
    /**
     * The grant and deny arrays passed to onRequestPermissionsResult must match this order, one
     * entry per permission.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * JSON snapshot of the location model, written before each test and read back after it.
     */
    private kotlinx.serialization.json.JsonObject savedModel;

    @org.junit.Before
    public void saveModel() {
        savedModel = shared.lib.app.model.location.LocationModelHolder.get().writeJson();
    }

    /** The location model is process-wide: later tests get it back as it was. */
    @org.junit.After
    public void restoreModel() {
        LocationModel m = shared.lib.app.model.location.LocationModelHolder.get();
        m.readJson(savedModel);
        // Reading the snapshot back is followed by turning geolocation off, since the GPS test
        // leaves it on.
        m.setGeoLocationEnabled(false);
    }

    /**
     * Returns the application's location manager, whose shadow switches location and providers and
     * injects fixes.
     */
    private LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Builds the main activity and waits for the host model to load, then idles once more so work
     * posted during the load has run before the test inspects the fragment and the onboarding
     * controller.
     */
    private MainActivity startFirstLaunch() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivityTest.idleUntilModelLoaded(HostApp.getInstance());
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * Polls up to 1000 times with 10 ms sleeps, about 10 seconds, idling the main looper on each
     * pass; unlike a plain wait it fails the test when the condition still does not hold.
     */
    private static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void firstLaunchWithGpsMakesTheDetectedPlaceTheHome() throws InterruptedException {
        // Both switches are set before launch, so the onboarding starts with location already
        // available.
        shadowOf(locationManager()).setLocationEnabled(true);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        MainActivity activity = startFirstLaunch();
        LocationOnboardingController onboarding = activity.getLocationOnboardingController();
        assertTrue(activity.getFragment() instanceof LocationExplanationFragment);

        onboarding.onExplanationNext();
        // The permissions are granted in the shadow application as well as reported in the
        // callback, so later permission checks agree with the result.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        activity.onRequestPermissionsResult(22, PERMISSIONS, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(activity.getFragment() instanceof LocationSearchFragment);

        // A GPS fix at latitude 48.86, longitude 2.35, stamped with the current time.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.86);
        fix.setLongitude(2.35);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager()).simulateLocation(fix);
        LocationModel model = HostApp.getInstance().getModel().getLandscapeModel();
        // The fix is handled asynchronously, so the test polls until the onboarding reports it has
        // finished.
        idleUntil(onboarding::isFinished);

        assertEquals("gn:2988507", model.getHomeId());
        assertEquals("Paris", LocationInfos.INSTANCE.get(model.getHomeId()).getName());
        assertTrue(model.isGeoLocationEnabled());
        // Once finished, the activity holds no onboarding fragment and has dropped its controller.
        assertNull(activity.getFragment());
        assertNull(activity.getLocationOnboardingController());
    }

    @Test
    public void withoutLocationServiceTheIpLocationIsOfferedAndTaken() throws InterruptedException {
        shadowOf(locationManager()).setLocationEnabled(false);
        MainActivity activity = startFirstLaunch();
        LocationOnboardingController onboarding = activity.getLocationOnboardingController();

        LocationModel model = HostApp.getInstance().getModel().getLandscapeModel();
        // The IP lookup has to finish before the permission step, so that the denial finds a
        // location to offer.
        idleUntil(() -> model.getLastIpLocation() != null);
        onboarding.onExplanationNext();
        // With location off and both permissions denied, the flow goes to confirmation instead of
        // search.
        activity.onRequestPermissionsResult(22, PERMISSIONS, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertTrue(activity.getFragment() instanceof LocationConfirmationFragment);
        String ipId = model.getLastIpLocation().getLocationId();
        // The location offered is the one the IP lookup found.
        assertEquals(onboarding.getIpLocation().getId(), ipId);

        onboarding.onConfirmationAccepted();
        assertEquals(ipId, HostApp.getInstance().getModel().getLandscapeModel().getHomeId());
        assertNull(activity.getFragment());
    }
}
