/*
 * Walks a station choice from the current weather settings, through the stations map, and back to
 * the main screen's temperature display. The main activity starts with GL rendering and is paused
 * and stopped while the settings and map activities are built from the intents they actually
 * start. Results are passed back by hand with receiveResult. After Back saves the station, the
 * main activity resumes and frames are drawn until the cache holds a valid current record for that
 * station. That record's temperature must match both the HUD text and the station row.
 */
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import app.lib.model.weather.core.Weather;
import app.lib.model.weather.core.WeatherRequest;
import app.lib.model.weather.core.WeatherSettings;
import rs.lib.mp.display.text.TextField;
import rs.lib.mp.gl.StageRenderer;
import rs.lib.mp.map.LocalMapController;
import rs.lib.mp.map.Marker;
import yo.app.R;
import yo.activity.MainActivity;
import yo.activity.MainActivityTest;
import yo.activity.MainFragment;
import yo.host.HostApp;
import yo.host.LandscapeTimeAndPlaceTest;
import yo.host.ui.weather.currentsettings.ListItem;
import yo.host.ui.weather.currentsettings.WeatherStation;
import yo.host.ui.weather.map.StationsMapActivity;
import weather.cache.CurrentWeatherRecord;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationModel;
import yo.lib.mp.model.weather.WeatherFormatter;

@RunWith(RobolectricTestRunner.class)
public class StationsMapFragmentTest {

    @After
    public void resetHome() {
        // Shared with WeatherPropertiesFragmentTest; it clears the home's station and its current
        // provider.
        WeatherPropertiesFragmentTest.resetHomeWeather();
    }

    @Test
    public void aStationChosenOnTheMapIsSelectedAndItsWeatherShown() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivityTest.idleUntilModelLoaded(HostApp.geti());
        // The renderer is kept so the wait loop below can draw frames by hand.
        StageRenderer renderer = MainActivityTest.startGl(main.get());
        LocationModel model = HostApp.geti().getModel().getLandscapeModel();
        String home = model.getResolvedHomeId();
        // the main screen has the home's weather, then goes to the back while the settings are open
        waitUntil(() -> LandscapeTimeAndPlaceTest.isValid(model, home, "current"));
        // Pausing and stopping puts the main screen in the background while the other activities
        // run.
        main.pause().stop();
        CurrentWeatherSettingsActivity settings = Robolectric.buildActivity(CurrentWeatherSettingsActivity.class,
                new Intent().putExtra("extra_location_id", home)).setup().get();
        // Waits until the view model lists at least one station.
        waitUntil(() -> settings.getViewModel().getItems().get().stream().anyMatch(i -> i instanceof WeatherStation));

        // the stations header's "Map" button opens the map around the location
        settings.getViewModel().onHeaderButtonClick();
        ShadowActivity.IntentForResult opened = Shadows.shadowOf(settings).getNextStartedActivityForResult();
        // 11 is the request code under which the settings screen opens the map.
        assertEquals(11, opened.requestCode);
        StationsMapActivity mapActivity = Robolectric.buildActivity(StationsMapActivity.class, opened.intent).setup().get();
        // The map controller most recently created is the one belonging to the map activity just
        // built.
        LocalMapController map = LocalMapController.getLast();
        // the location's marker, then one per station
        waitUntil(() -> map.getMarkers().size() == 5);
        Marker stationMarker = map.getMarkers().get(1);
        assertTrue(map.clickMarker(stationMarker));
        // Clicking a station marker hides it and fills the description panel, whose button selects
        // the station.
        assertTrue(!stationMarker.isVisible());

        Button select = mapActivity.findViewById(R.id.station_description_container).findViewById(R.id.button);
        assertEquals(View.VISIBLE, select.getVisibility());
        select.performClick();
        // Select finishes the map activity, with the station id under station_id in its result.
        assertTrue(mapActivity.isFinishing());
        Intent result = Shadows.shadowOf(mapActivity).getResultIntent();
        String stationId = result.getStringExtra("station_id");

        Shadows.shadowOf(settings).receiveResult(opened.intent, Activity.RESULT_OK, result);
        WeatherStation chosen = null;
        for (ListItem item : settings.getViewModel().getItems().get()) {
            // After the result is received, the selected item in the list is expected to be the
            // station chosen on the map.
            if (item.isSelected()) chosen = (WeatherStation) item;
        }
        assertEquals(stationId, chosen.getId());

        // Back saves the station; back on the main screen the next weather shown is the one the
        // weather server computes for that station
        settings.onBackPressed();
        // Brings the main screen back to the foreground after the station was saved.
        main.start().resume();
        MainFragment fragment = (MainFragment) main.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        TextField hud = fragment.getApp().getGlController().screen.getInfoFlowController().getTemperatureText();
        WeatherRequest request = model.getRequest(home, "current");
        // Each poll draws a frame. It passes only when the current record is valid and comes from
        // the chosen station, so a record still from the old source keeps the loop waiting.
        waitUntil(() -> {
            renderer.onDrawFrame(MainActivityTest.GL);
            return LandscapeTimeAndPlaceTest.isValid(model, home, "current")
                    && stationId.equals(WeatherSettings.getCache().getRecord(request, false).getStationId());
        });
        // One more frame, so the HUD shows the record that was just checked.
        renderer.onDrawFrame(MainActivityTest.GL);
        Weather weather = ((CurrentWeatherRecord) WeatherSettings.getCache().getRecord(request, false)).getWeather();
        assertEquals(WeatherFormatter.INSTANCE.formatTemperature(weather, true, false), hud.getText());
        // The station row shows the temperature rounded to a whole degree with a degree sign; for
        // example, 12.6 becomes 13°.
        assertEquals(chosen.getTemperature().text, Math.round(weather.temperature.getValue()) + "°");
    }
}
