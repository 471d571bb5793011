package yo.host.ui.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static weather.cache.WeatherCacheTest.waitUntil;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import rs.lib.mp.map.LocalMapController;
import rs.lib.mp.map.Marker;
import yo.app.R;
import yo.app.view.ads.BannerControllerTest;
import yo.host.HostApp;
import yo.host.ui.weather.currentsettings.ListItem;
import yo.host.ui.weather.currentsettings.WeatherStation;
import yo.host.ui.weather.map.StationsMapActivity;
import yo.lib.mp.model.location.LocationInfo;

@RunWith(RobolectricTestRunner.class)
public class StationsMapFragmentTest {

    @After
    public void resetHome() {
        WeatherPropertiesFragmentTest.resetHomeWeather();
    }

    @Test
    public void aStationChosenOnTheMapIsSelectedInTheSettings() throws Exception {
        BannerControllerTest.startApp();
        String home = HostApp.geti().getModel().getLandscapeModel().getResolvedHomeId();
        CurrentWeatherSettingsActivity settings = Robolectric.buildActivity(CurrentWeatherSettingsActivity.class,
                new Intent().putExtra("extra_location_id", home)).setup().get();
        waitUntil(() -> settings.getViewModel().getItems().get().stream().anyMatch(i -> i instanceof WeatherStation));

        // the stations header's "Map" button opens the map around the location
        settings.getViewModel().onHeaderButtonClick();
        ShadowActivity.IntentForResult opened = Shadows.shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(11, opened.requestCode);
        StationsMapActivity mapActivity = Robolectric.buildActivity(StationsMapActivity.class, opened.intent).setup().get();
        LocalMapController map = LocalMapController.getLast();
        // the location's marker, then one per station
        waitUntil(() -> map.getMarkers().size() == 5);
        Marker stationMarker = map.getMarkers().get(1);
        assertTrue(map.clickMarker(stationMarker));
        assertTrue(!stationMarker.isVisible());

        Button select = mapActivity.findViewById(R.id.station_description_container).findViewById(R.id.button);
        assertEquals(View.VISIBLE, select.getVisibility());
        select.performClick();
        assertTrue(mapActivity.isFinishing());
        Intent result = Shadows.shadowOf(mapActivity).getResultIntent();
        String stationId = result.getStringExtra("station_id");

        Shadows.shadowOf(settings).receiveResult(opened.intent, Activity.RESULT_OK, result);
        WeatherStation chosen = null;
        for (ListItem item : settings.getViewModel().getItems().get()) {
            if (item.isSelected()) chosen = (WeatherStation) item;
        }
        assertEquals(stationId, chosen.getId());
    }
}
