/*
 * Follows the current weather row of the location properties screen into the current weather
 * settings, where a free station is chosen and a premium one is refused, then back to the row's
 * summary. Each screen is built from the intent the previous one started. The last result is
 * delivered to the weather fragment by calling onActivityResult directly. resetHomeWeather is
 * static and shared with StationsMapFragmentTest; it clears the home's station and current
 * provider after each test.
 */
package yo.host.ui.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static weather.cache.WeatherCacheTest.waitUntil;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

import rs.lib.android.ui.PropertyItem;
import yo.activity.MainActivity;
import yo.activity.MainMenuTest;
import yo.activity.subscription.SubscriptionActivity;
import yo.app.R;
import yo.app.view.ads.BannerControllerTest;
import yo.host.HostApp;
import yo.host.ui.location.properties.LocationPropertiesActivity;
import yo.host.ui.weather.currentsettings.ListItem;
import yo.host.ui.weather.currentsettings.WeatherStation;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfos;

@RunWith(RobolectricTestRunner.class)
public class WeatherPropertiesFragmentTest {

    @After
    public void resetHome() {
        resetHomeWeather();
    }

    /** The location infos outlive a test: the home gets its provider back. */
    public static void resetHomeWeather() {
        LocationInfo info = LocationInfos.get(HostApp.geti().getModel().getLandscapeModel().getResolvedHomeId());
        info.setStation(null);
        info.setProviderId("current", null);
    }

    @Test
    public void currentWeatherRowOpensTheSettingsWhereAStationIsPickedAndShown() throws Exception {
        MainActivity main = BannerControllerTest.startApp();
        String home = HostApp.geti().getModel().getLandscapeModel().getResolvedHomeId();
        // ⋮ → Location Properties: the screen shows the location's weather sources
        MainMenuTest.clickRow(main, "Location Properties");
        LocationPropertiesActivity host = Robolectric.buildActivity(LocationPropertiesActivity.class,
                Shadows.shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        // Runs pending main-thread work before the nested weather fragment is looked up.
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        WeatherPropertiesFragment fragment = (WeatherPropertiesFragment) host.getFragment().getChildFragmentManager().findFragmentById(R.id.weather_section);

        ListView list = fragment.getView().findViewById(R.id.weatherList);
        PropertyItem current = (PropertyItem) list.getAdapter().getItem(0);
        // Row 0 is current weather, and with no station set its summary names the default
        // provider.
        assertEquals("Foreca", current.summary.toString());

        // a tap on "Current weather" opens its settings for this location
        View row = list.getAdapter().getView(0, null, list);
        // A row view from the adapter is passed to performItemClick, which fires the list's item
        // click listener for position 0.
        list.performItemClick(row, 0, 0);
        ShadowActivity.IntentForResult opened = Shadows.shadowOf(host).getNextStartedActivityForResult();
        assertEquals(CurrentWeatherSettingsActivity.class.getName(), opened.intent.getComponent().getClassName());

        ActivityController<CurrentWeatherSettingsActivity> settings =
                Robolectric.buildActivity(CurrentWeatherSettingsActivity.class, opened.intent).setup();
        List<ListItem> items;
        // Waits until the list holds a station; the loop below then stops at the first one, which
        // the wait guarantees exists.
        waitUntil(() -> settings.get().getViewModel().getItems().get().stream().anyMatch(i -> i instanceof WeatherStation));
        items = settings.get().getViewModel().getItems().get();
        int position = 0;
        while (!(items.get(position) instanceof WeatherStation)) position++;
        WeatherStation station = (WeatherStation) items.get(position);

        // the station row, drawn by ReportWeatherViewHolder, takes the tap
        RecyclerView recycler = settings.get().findViewById(R.id.recycler_view);
        // Laid out by hand at 600 wide and up to 4000 tall, so view holders exist for both the
        // station row and the premium row.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        recycler.layout(0, 0, 600, 4000);
        ReportWeatherViewHolder holder = (ReportWeatherViewHolder) recycler.findViewHolderForAdapterPosition(position);
        assertNotNull(holder);
        // The holder's description text begins with the station's name.
        assertTrue(holder.descriptionView().getText().toString().startsWith(station.getName()));

        // a locked premium station opens the purchase screen (the store answers unpaid) and stays unselected
        int premium = position;
        while (!((WeatherStation) items.get(premium)).isPremiumOnly()) premium++;
        recycler.findViewHolderForAdapterPosition(premium).itemView.performClick();
        // The store reports no purchase, so tapping the locked station starts
        // SubscriptionActivity.
        assertEquals(SubscriptionActivity.class.getName(), Shadows.shadowOf(settings.get()).getNextStartedActivity().getComponent().getClassName());
        // The refused tap leaves the premium station unselected.
        assertFalse(items.get(premium).isSelected());

        holder.itemView.performClick();
        assertTrue(station.isSelected());

        // back saves the station to the location and closes with RESULT_OK
        settings.get().onBackPressed();
        assertTrue(settings.get().isFinishing());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(settings.get()).getResultCode());
        LocationInfo info = LocationInfos.get(home);
        assertEquals(station.getId(), info.getStationInfo().getId());

        // Request code 1 with an empty intent is enough for the fragment to refresh. The
        // PropertyItem read earlier is updated in place, and its summary becomes the formatted
        // station text.
        fragment.onActivityResult(1, Activity.RESULT_OK, new Intent());
        assertEquals(WeatherDescriptionFormatter.formatStationInfo(info.getStationInfo()).toString(), current.summary.toString());
    }
}
