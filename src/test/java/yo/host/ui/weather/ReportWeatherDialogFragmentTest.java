/*
 * Follows the fix-weather flow from the main screen. The report button opens a dialog of weather
 * tiles, picking a tile stores the user's weather at once, and Send posts a report to the local
 * UGC server. The server's report count is taken first, and only reports after that count are
 * read, so reports from earlier tests are ignored.
 */
package yo.host.ui.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static weather.cache.WeatherCacheTest.waitUntil;

import android.os.Looper;
import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.Map;

import app.lib.model.weather.core.WeatherSettings;
import app.ugc.LocalUgcServer;
import yo.activity.MainActivity;
import yo.app.R;
import yo.app.view.ads.BannerControllerTest;
import yo.host.HostApp;
import yo.host.work.WeatherDownloadManagerTest;

@RunWith(RobolectricTestRunner.class)
public class ReportWeatherDialogFragmentTest {
    /**
     * Runs everything queued on the main looper; it is called after each click that opens or
     * sends.
     */
    private static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void fixWeatherButtonReportsTheChosenWeatherToTheServer() throws Exception {
        // ugc.server.url is left at "local": the app's own setting starts the report stand-in
        LocalUgcServer server = LocalUgcServer.start();
        int before = server.getReports().size();
        MainActivity activity = BannerControllerTest.startApp();
        // Gives the app a connected network before anything is sent.
        WeatherDownloadManagerTest.connectNetwork();

        Button fixWeather = activity.findViewById(R.id.report_weather_button);
        assertEquals(View.VISIBLE, fixWeather.getVisibility());
        fixWeather.performClick();
        idle();
        ReportWeatherDialogFragment dialog = (ReportWeatherDialogFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container).getChildFragmentManager().findFragmentByTag("report_weather");
        View root = dialog.getDialog().getWindow().getDecorView();
        Button send = root.findViewById(R.id.button);
        assertTrue(!send.isEnabled());

        // the first tile is rain: choosing it stores it at once and enables Send
        RecyclerView tiles = root.findViewById(R.id.recycler_view);
        // The tiles are measured and laid out by hand at 600 wide and up to 800 tall, so that a
        // view holder exists for position 0 before it is clicked.
        tiles.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        tiles.layout(0, 0, 600, 800);
        tiles.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals("rain", WeatherSettings.userWeatherStore.weather);
        assertTrue(send.isEnabled());

        send.performClick();
        idle();
        assertTrue(dialog.sent);
        // The report arrives asynchronously, so the test polls until the count grows, then reads
        // the first report after the old count.
        waitUntil(() -> server.getReports().size() > before);
        Map<String, String> report = server.getReports().get(before);
        assertEquals("rain", report.get("weather"));
        assertEquals(HostApp.geti().getModel().getLandscapeModel().getLocationId(), report.get("locationId"));
        // Every report field arrives as a string, so the interval is compared as "900".
        assertEquals("900", report.get("keepInterval"));
    }
}
