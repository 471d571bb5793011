/*
 * Shows one location's weather sources as a two-row list, current weather first and forecast
 * second, each with a summary line. Tapping a row opens that source's settings activity. When the
 * activity returns OK, the matching summary is recomputed. The location id arrives in the fragment
 * arguments and is resolved through the host's landscape location model. Request codes 1 and 2
 * link each click to its result handler, and rows are found by position, so the order items are
 * added in matters.
 */
package yo.host.ui.weather;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

import rs.lib.android.fragment.BaseFragment;
import app.lib.model.weather.core.WeatherSettings;

import rs.lib.android.ui.PropertyItem;
import app.util.Strings;

import rs.lib.mp.locale.Localization;

import yo.app.R;
import yo.host.HostApp;
import yo.host.ui.location.properties.PropertyListAdapter;
import yo.host.ui.weather.currentsettings.WeatherSettingsController;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfos;
import yo.lib.mp.model.location.LocationModel;
import yo.lib.mp.model.location.StationInfo;

public class WeatherPropertiesFragment extends BaseFragment {
  private List<PropertyItem> items;
  private PropertyListAdapter adapter;
  private String locationKey;
  private String locationId;
  private WeatherSettingsController weatherStateStore;
  private LocationInfo location;
  private LocationModel locationManager;
  private ListView listView;

  /**
   * The location id is the only argument set here. "arg_show_location_name" is absent, so
   * Bundle.getBoolean returns false and the name view stays gone unless a caller adds it.
   */
  public static WeatherPropertiesFragment newInstance(String locationId) {
    WeatherPropertiesFragment fragment = new WeatherPropertiesFragment();
    Bundle args = new Bundle();
    args.putString("extra_location_id", locationId);
    fragment.setArguments(args);
    return fragment;
  }

  public WeatherPropertiesFragment() {
    setLogTag("WeatherPropertiesFragment");
  }

  @Override
  public View doCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    ViewGroup root = (ViewGroup)inflater.inflate(R.layout.weather_properties_layout, container, false);
    setupViews(root);

    return root;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    handleActivityResult(requestCode, resultCode, data);
  }

  private void handleActivityResult(int requestCode, int resultCode, Intent data) {
    // Codes 1 and 2 match the startActivityForResult calls in the click listener, and any other
    // code is ignored.
    switch (requestCode) {
      case 1:
        handleCurrentResult(resultCode, data);
        break;
      case 2:
        handleForecastResult(resultCode, data);
        break;
    }

  }

  /**
   * Arguments must be non-null, which newInstance ensures. The controller gets the location id
   * before any row summary is read from it.
   */
  private void setupViews(ViewGroup rootView) {
    FragmentActivity activity = getActivity();
    Bundle args = getArguments();
    locationManager = HostApp.getInstance().getHostModel().getLandscapeModel();
    locationId = args.getString("extra_location_id");
    weatherStateStore = new WeatherSettingsController();
    weatherStateStore.setLocationId(locationId);
    locationKey = locationManager.getLocationKey(locationId);
    location = LocationInfos.get(locationKey);
    boolean showLocationName = args.getBoolean("arg_show_location_name");

    TextView locationNameView = rootView.findViewById(R.id.location_name);
    locationNameView.setText(location.getName());
    locationNameView.setVisibility(showLocationName ? View.VISIBLE : View.GONE);

    this.listView = rootView.findViewById(R.id.weatherList);

    List<PropertyItem> items = new ArrayList<>();
    // The field is assigned before the refresh calls because they read rows through
    // items.get(index).
    this.items = items;

    PropertyItem currentItem = new PropertyItem("current", Localization.localize("Current weather"));
    items.add(currentItem);
    // The adapter does not exist yet, so the refresh only sets the summary. Its null check skips
    // notifyDataSetChanged.
    refreshCurrentItem();

    PropertyItem forecastItem = new PropertyItem("forecast", Localization.localize("Weather forecast"));
    items.add(forecastItem);
    refreshForecastItem();

    this.adapter = new PropertyListAdapter(activity, R.layout.property_view_item, items);
    this.listView.setAdapter(adapter);
    this.listView.setOnItemClickListener(onItemClickListener);
  }

  private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      // Relies on each row view's tag holding the PropertyItem it shows. The id decides which
      // settings screen opens.
      String itemId = ((PropertyItem)view.getTag()).id;
      boolean currentClick = Strings.equal(itemId, "current");
      boolean forecastClick = Strings.equal(itemId, "forecast");

      if (currentClick) {
        Intent intent = new Intent(getActivity(), CurrentWeatherSettingsActivity.class);
        intent.putExtra("extra_location_id", locationId);
        startActivityForResult(intent, 1);
      }
      else if (forecastClick) {
        Intent intent = new Intent(getActivity(), ForecastWeatherLocationSettingsActivity.class);
        intent.putExtra("extra_location_id", locationId);
        startActivityForResult(intent, 2);
      }
    }
  };

  private void handleCurrentResult(int resultCode, Intent data) {
    switch (resultCode) {
      // -1 is Activity.RESULT_OK, so a cancelled screen leaves the row unchanged. The store is
      // refreshed first because refreshCurrentItem reads the station from it.
      case -1:
        this.weatherStateStore.refresh();
        refreshCurrentItem();
        break;
    }
  }

  private void handleForecastResult(int resultCode, Intent data) {
    switch (resultCode) {
      case -1:
        // The forecast summary comes from the location model, not the store, but the store is
        // refreshed here too.
        this.weatherStateStore.refresh();
        refreshForecastItem();
        break;
    }
  }

  private void refreshCurrentItem() {
    // Index 0 is the current row because it was added first in setupViews. A station reported by
    // the settings controller wins. Otherwise the title of the location's current provider is
    // used.
    PropertyItem item = items.get(0);
    StationInfo stationInfo = this.weatherStateStore.getCurrentInfo().getStationInfo();
    if (stationInfo != null) {
      item.summary = WeatherDescriptionFormatter.formatStationInfo(stationInfo);
    }
    else {
      String providerId = locationManager.getProviderId(locationId, "current");
      item.summary = WeatherSettings.getProviderTitle(providerId);
    }
    if (this.adapter != null) {
      this.adapter.notifyDataSetChanged();
    }
  }

  private void refreshForecastItem() {
    // Index 1 is the forecast row, the second item added in setupViews.
    PropertyItem item = items.get(1);
    String providerId = locationManager.getProviderId(locationId, "forecast");
    item.summary = WeatherSettings.getProviderTitle(providerId);
    // The null check covers the first call from setupViews, which runs before the adapter is
    // created.
    if (this.adapter != null) {
      this.adapter.notifyDataSetChanged();
    }
  }
}
