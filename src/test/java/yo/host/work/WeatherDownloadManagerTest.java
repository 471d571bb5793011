/*
 * Tests under Robolectric that turning on the temperature notification option queues one unique
 * "current" and one "forecast" WorkManager download for the resolved home location, and that these
 * works run and leave a valid cache record. It also checks that the works are cancelled and
 * recreated when the home changes, and cancelled when the option goes off. Two remote config flags
 * decide whether queued downloads stay or are cancelled. Works are looked up by the unique name
 * WeatherDownloadWorker builds from a location id and a request id. Each test calls connectNetwork
 * before expecting a work to run, and each restores the option, published config or selected
 * location in a finally block, even when an assertion fails.
 */
package yo.host.work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static weather.cache.WeatherCacheTest.waitUntil;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import app.lib.model.weather.core.WeatherSettings;
import rs.lib.mp.time.Clock;
import weather.cache.CacheRecord;
import yo.host.HostApp;
import yo.host.model.options.NotificationOptions;
import yo.host.remoteconfig.RemoteConfigController;
import yo.host.LandscapeTimeAndPlaceTest;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfos;
import yo.lib.mp.model.location.LocationModel;

/** The background downloads follow the ongoing notification and the home. */
@RunWith(RobolectricTestRunner.class)
public class WeatherDownloadManagerTest {

    /**
     * Every WorkInfo under the unique name built from locationId and requestId; get() blocks on
     * the returned future. The list is empty when nothing was ever enqueued under that name.
     */
    private static List<WorkInfo> works(String locationId, String requestId) throws Exception {
        return WorkManager.getInstance(HostApp.geti().getContext())
                .getWorkInfosForUniqueWork(WeatherDownloadWorker.Companion.buildTag(locationId, requestId)).get();
    }

    /**
     * Wraps the checked exceptions of works in a RuntimeException so state can be called inside a
     * waitUntil lambda. An empty list makes get(0) throw, and that is wrapped too.
     */
    private static WorkInfo.State state(String locationId, String requestId) {
        try {
            return works(locationId, requestId).get(0).getState();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Robolectric starts without a connected network; WorkManager waits for one (CONNECTED constraint). */
    public static void connectNetwork() {
        // Fakes a connected Wi-Fi link in two ways: the legacy active NetworkInfo, and the
        // capabilities of the active network with INTERNET and VALIDATED.
        ConnectivityManager cm = (ConnectivityManager) HostApp.geti().getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // The capabilities are attached to whatever network getActiveNetwork returns once the
        // active NetworkInfo has been set above.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    @Test
    public void ongoingNotificationSchedulesHomeDownloadsThatRunAndFillTheCache() throws Exception {
        HostApp host = HostApp.geti();
        waitUntil(host::isModelLoaded);
        LocationModel model = host.getModel().getLandscapeModel();
        String home = model.getResolvedHomeId();
        // Before the option is turned on, no download is queued for the home.
        assertTrue(works(home, "current").isEmpty());

        connectNetwork();
        NotificationOptions.setTemperatureEnabled(true);
        // These counts are checked right after the setter returns, with no looper idling, so the
        // works are already enqueued by then.
        assertEquals(1, works(home, "current").size());
        assertEquals(1, works(home, "forecast").size());
        assertTrue(host.weatherDownloadManager.getHasForecastWork());

        // WorkManager runs the worker: it loads the home's weather from the weather server
        waitUntil(() -> {
            CacheRecord record = WeatherSettings.getCache().getRecord(model.getRequest(home, "current"), false);
            return record != null && record.isValid();
        });
        // the response handler took the server's clock and chose no provider over the default
        assertEquals(0, Clock.getGmtCorrection());

        // the home moves (taken as the first-run location is): the works move with it
        kotlinx.serialization.json.JsonObject saved = model.writeJson();
        // The JSON saved above lets the finally block restore the original home; Sydney is also
        // removed from LocationInfos there.
        LocationInfo sydney = LandscapeTimeAndPlaceTest.sydney();
        try {
            model.selectLocation(sydney);
            model.apply();
            // The old home's work stays on record as CANCELLED. The new works are keyed by
            // Sydney's server id.
            assertEquals(WorkInfo.State.CANCELLED, works(home, "current").get(0).getState());
            assertEquals(1, works(sydney.getServerId(), "current").size());
            assertEquals(1, works(sydney.getServerId(), "forecast").size());

            // Turning the option off cancels the downloads of whatever location is the home at
            // that moment.
            NotificationOptions.setTemperatureEnabled(false);
            assertEquals(WorkInfo.State.CANCELLED, works(sydney.getServerId(), "current").get(0).getState());
        } finally {
            model.readJson(saved);
            LocationInfos.INSTANCE.remove(sydney);
        }
    }

    @Test
    public void theJobControllerFlagKeepsDownloadsWhereAggressiveDownloadIsForbidden() throws Exception {
        HostApp host = HostApp.geti();
        waitUntil(host::isModelLoaded);
        // no API threshold is published, so aggressive background download is forbidden here
        FirebaseRemoteConfig.publish(Collections.singletonMap("disable_job_controller_if_aggressive_background_download_allowed", "true"));
        try {
            // resetAttempt lets a new config download start. Idling the main looper lets the
            // fetched flags take effect before the option schedules anything.
            RemoteConfigController.resetAttempt();
            host.getRemoteConfig().createDownloadTask().start();
            ShadowLooper.idleMainLooper();
            connectNetwork();
            NotificationOptions.setTemperatureEnabled(true);
            // With aggressive download forbidden, the flag does not stop scheduling, so the
            // current work is still queued.
            assertEquals(1, works(host.getModel().getLandscapeModel().getResolvedHomeId(), "current").size());
        } finally {
            FirebaseRemoteConfig.publish(Collections.emptyMap());
            NotificationOptions.setTemperatureEnabled(false);
            // pruneWork drops finished and cancelled works from WorkManager's records;
            // getResult().get() blocks until that is done.
            WorkManager.getInstance(host.getContext()).pruneWork().getResult().get();
        }
    }

    @Test
    public void disablingTheJobControllerCancelsTheQueuedDownloads() throws Exception {
        HostApp host = HostApp.geti();
        waitUntil(host::isModelLoaded);
        String home = host.getModel().getLandscapeModel().getResolvedHomeId();
        connectNetwork();
        NotificationOptions.setTemperatureEnabled(true);
        // the periodic works ran once and wait, queued, for their next period
        waitUntil(() -> WeatherSettings.getCache().getRecord(host.getModel().getLandscapeModel().getRequest(home, "forecast"), false) != null
                && state(home, "current") == WorkInfo.State.ENQUEUED && state(home, "forecast") == WorkInfo.State.ENQUEUED);
        // aggressive download allowed (threshold above this API level) and the flag set
        java.util.Map<String, String> config = new java.util.HashMap<>();
        // Worked case: a threshold of 99 is above the running API level, so aggressive download
        // counts as allowed, and with the flag set the job controller is turned off.
        config.put("aggressive_background_download_forbidden_since_android_api", "99");
        config.put("disable_job_controller_if_aggressive_background_download_allowed", "true");
        FirebaseRemoteConfig.publish(config);
        try {
            RemoteConfigController.resetAttempt();
            host.getRemoteConfig().createDownloadTask().start();
            ShadowLooper.idleMainLooper();
            // Both queued periodic works are cancelled once the config is applied, with no change
            // to the notification option.
            assertEquals(WorkInfo.State.CANCELLED, state(home, "current"));
            assertEquals(WorkInfo.State.CANCELLED, state(home, "forecast"));
        } finally {
            FirebaseRemoteConfig.publish(Collections.emptyMap());
            NotificationOptions.setTemperatureEnabled(false);
            WorkManager.getInstance(host.getContext()).pruneWork().getResult().get();
        }
    }
}
