/*
 * Map screen for choosing a weather station for a location. Station markers are drawn on the map,
 * a selected station's details appear in a bottom sheet, and the chosen station is returned as an
 * activity result. An activity-scoped StationsMapViewModel drives the screen through observers
 * registered in doCreateView. The fragment passes map clicks, marker clicks, back presses and the
 * Select button back to it. The map controller is created in doCreateView and loaded in onStart.
 * Only when the map reports ready does setupMap place the camera and ask the view model to load
 * stations. Two maps link station ids and marker ids in both directions.
 */
package yo.host.ui.weather.map;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import rs.lib.android.fragment.BaseFragment;

import rs.lib.mp.Log2;
import rs.lib.android.bitmap.BitmapLoader;
import rs.lib.android.view.ViewUtil;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import rs.lib.mp.event.EventListeners;
import rs.lib.mp.locale.Localization;
import rs.lib.mp.geo.LatLng;
import rs.lib.mp.map.MapController;
import rs.lib.mp.map.Marker;
import rs.lib.mp.map.MarkerOptions;

import yo.app.R;
import yo.host.HostApp;
import yo.host.model.HostModel;
import yo.host.model.HostModelState;
import yo.host.ui.landscape.repository.Resource;
import yo.host.ui.weather.currentsettings.WeatherStation;

public final class StationsMapFragment extends BaseFragment {
  private View rootView;
  private BottomSheetBehavior<ViewGroup> bottomSheetBehavior;
  private StationsMapViewModel viewModel;
  private MapController mapView;
  /**
   * Marker id to station id, used by the marker click listener to turn a tapped marker into a
   * station selection.
   */
  private final Map<String, String> markerStationIds = new LinkedHashMap<>();
  /**
   * Station id to its regular marker, used to hide that marker while the station is selected.
   */
  private final Map<String, Marker> stationMarkers = new LinkedHashMap<>();
  /**
   * Extra marker drawn over the selected station. It is hidden on deselection.
   */
  private Marker selectedMarker;
  /**
   * Set in setupMap so onStart does not load the map again after it has become ready.
   */
  private boolean mapLoaded;

  private final ViewGroup getStationDescriptionContainer() {
    View container = this.rootView.findViewById(R.id.station_description_container);
    return (ViewGroup) container;
  }

  private final StationWeatherFragment getWeatherFragment() {
    return (StationWeatherFragment) this.getChildFragmentManager().findFragmentById(R.id.weather_fragment);
  }

  @Override
  public boolean doBackPressed() {
    // While details are shown, back closes them through the same path as a map click instead of
    // leaving the screen.
    if (this.viewModel.isStationDetailsShown()) {
      this.viewModel.onMapClick();
      return true;
    }
    return false;
  }

  @Override
  public View doCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // A container is needed to obtain the inflater.
    if (container == null) {
      throw new IllegalStateException("Required value was null.");
    }
    View inflaterView = ViewUtil.getInflater(container).inflate(R.layout.stations_map_fragment, container, false);
    this.rootView = inflaterView;
    this.setupBottomSheet();
    FragmentActivity activity = this.getActivity();
    if (activity == null) {
      throw new IllegalStateException("Required value was null.");
    }
    // Scoped to the activity, so the same view model instance survives recreation of this
    // fragment.
    ViewModel viewModelProvider = new ViewModelProvider(activity).get(StationsMapViewModel.class);
    final StationsMapViewModel stationsMapVM = (StationsMapViewModel) viewModelProvider;
    this.viewModel = stationsMapVM;
    // Null emissions are ignored.
    stationsMapVM.getStationsLiveData().observe(this, stations -> {
      if (stations != null) {
        handleStationsUpdate(stations);
      }
    });
    // Each Kotlin function adapter here forwards invoke to its handle method and returns
    // Unit.INSTANCE.
    this.viewModel.observeMapPosition(new Function1<LatLng, Unit>() {
      public final void handle(LatLng pos) {
        moveMapCamera(pos);
      }

      @Override
      public Unit invoke(LatLng pos) {
        this.handle(pos);
        return Unit.INSTANCE;
      }
    });
    this.viewModel.observeSheetVisibility(new Function1<Boolean, Unit>() {
      public final void handle(boolean visible) {
        applySheetVisibility(visible);
      }

      @Override
      public Unit invoke(Boolean visible) {
        this.handle(visible);
        return Unit.INSTANCE;
      }
    });
    this.viewModel.observeStationSelection(new Function2<WeatherStation, Boolean, Unit>() {
      public final void handle(WeatherStation station, boolean selected) {
        updateStationSelection(station, selected);
      }

      @Override
      public Unit invoke(WeatherStation station, Boolean selected) {
        this.handle(station, selected);
        return Unit.INSTANCE;
      }
    });
    this.viewModel.observeErrors(new Function1<Boolean, Unit>() {
      public final void handle(boolean error) {
        if (error) {
          // Toast duration 1 is LENGTH_LONG.
          Toast.makeText(activity, Localization.localize("Error"), 1).show();
        }

      }

      @Override
      public Unit invoke(Boolean error) {
        this.handle(error);
        return Unit.INSTANCE;
      }
    });
    this.viewModel.observeResult(new Function1<Bundle, Unit>() {
      public final void handle(Bundle bundle) {
        // A result emission must carry a bundle, because it becomes the extras of the returned
        // intent.
        if (bundle == null) {
          throw new IllegalStateException("Required value was null.");
        }
        finishWithBundle(bundle);
      }

      @Override
      public Unit invoke(Bundle bundle) {
        this.handle(bundle);
        return Unit.INSTANCE;
      }
    });
    MapController controller = HostApp.getInstance().mapFactory.createController(activity);
    this.mapView = controller;
    controller.createMapFragment(R.id.map);
    // Only a ready value of true runs setupMap; null or false does nothing.
    controller.getOnMapReady().add(EventListeners.create(new Function1<Boolean, Unit>() {
      public final void handle(Boolean ready) {
        if (ready != null && ready) {
          setupMap();
        }

      }

      @Override
      public Unit invoke(Boolean ready) {
        this.handle(ready);
        return Unit.INSTANCE;
      }
    }));
    Bundle arguments = this.getArguments();
    if (arguments == null) {
      throw new IllegalStateException("Required value was null.");
    }
    // Called after every observer is registered, with the fragment's arguments, which must be
    // present.
    this.viewModel.onViewCreated(arguments);
    return this.rootView;
  }

  @Override
  public void onStart() {
    super.onStart();
    boolean serviceAvailable = this.ensureMapService();
    // The map is loaded at most until it reports ready. ensureMapService returns false only when
    // no controller exists. When the service is unavailable it shows the error dialog and still
    // returns true.
    if (!this.mapLoaded && serviceAvailable) {
      MapController controller = this.mapView;
      if (controller != null) {
        controller.loadMapAsync();
      }
    }

    MapController controller = this.mapView;
    if (controller != null) {
      controller.onStart();
    }
    // The view model resumes after the map controller has been started.
    this.viewModel.resume();
  }

  private final void setupBottomSheet() {
    this.getStationDescriptionContainer().setOnClickListener(view -> onDescriptionClick(view));
    // BottomSheetBehavior.from needs the container to carry a bottom sheet behavior in its layout
    // params.
    BottomSheetBehavior<ViewGroup> behavior = BottomSheetBehavior.from(this.getStationDescriptionContainer());
    behavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
      @Override
      public void onStateChanged(View bottomSheet, int newState) {
      }

      @Override
      public void onSlide(View bottomSheet, float slideOffset) {
      }
    });
    this.bottomSheetBehavior = behavior;
    this.hideBottomSheet();
  }

  // Consumes clicks on the sheet without doing anything.
  private static final void onDescriptionClick(View view) {
  }

  private final void hideBottomSheet() {
    // State 4 is STATE_COLLAPSED.
    this.bottomSheetBehavior.setState(4);
  }

  private final void moveMapCamera(LatLng pos) {
    MapController controller = this.mapView;
    if (controller != null) {
      // Reads the current zoom so the camera re-centres on the new position without changing
      // scale.
      float prevZoom = controller.getCameraPosition().getZoom();
      controller.moveCamera(pos, prevZoom, false);
    }

  }

  private final void applySheetVisibility(boolean visible) {
    // A visible request with no selected station does nothing. Hiding also collapses the sheet and
    // drops the weather detail fragment.
    if (visible) {
      WeatherStation station = this.viewModel.getSelectedStation();
      if (station != null) {
        this.showStationDetails(station);
      }
      return;
    }
    this.hideBottomSheet();
    this.removeWeatherFragment();
  }

  private final boolean ensureMapService() {
    MapController controller = this.mapView;
    if (controller == null) {
      return false;
    }
    if (controller.isMapServiceAvailable()) {
      return true;
    }
    controller.showErrorDialog();
    return true;
  }

  private final void handleStationsUpdate(Resource<List<WeatherStation>> result) {
    Log2.info("StationsMapFragment", "handleStationsUpdate: " + result);
    // The progress bar follows the loading flag. An error shows a toast, and a success with data
    // draws the markers.
    ViewUtil.setLoading(this.getProgressBar(), result.isLoading());
    if (result.isError()) {
      Toast.makeText(this.getActivity(), Localization.localize("Error"), 1).show();
    }
    else if (result.isSuccess()) {
      List<WeatherStation> stations = result.getData();
      if (stations != null) {
        this.showStations(stations);
      }
    }

  }

  private final void showStationDetails(WeatherStation station) {
    // State 3 is STATE_EXPANDED. It is set only when the sheet is not already expanded.
    if (this.bottomSheetBehavior.getState() != 3) {
      this.bottomSheetBehavior.setState(3);
    }

    Activity activity = this.getActivity();
    if (activity == null) {
      throw new IllegalStateException("Required value was null.");
    }

    TextView titleView = (TextView) this.getStationDescriptionContainer().findViewById(R.id.title);
    // For a station named "Harbor" with code "H1", the title reads "Harbor (H1)".
    titleView.setText(station.getName() + " (" + station.getCode() + ")");
    titleView.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(activity, R.drawable.ic_baseline_settings_input_antenna_24), null, null, null);
    titleView.setCompoundDrawablePadding(activity.getResources().getDimensionPixelSize(R.dimen.base_content_margin));
    ((TextView) this.getStationDescriptionContainer().findViewById(R.id.summary)).setText(station.getSummary());
    Button selectButton = (Button) this.getStationDescriptionContainer().findViewById(R.id.button);
    selectButton.setText(Localization.localize("Select"));
    // The lambda captures this station, so Select reports the station whose details are on screen.
    selectButton.setOnClickListener(view -> onSelectButtonClick(this, station, view));
    Fragment weatherFragment = new StationWeatherFragment();
    weatherFragment.setArguments(this.getArguments());
    // The detail fragment receives this fragment's arguments. Replace swaps out any earlier detail
    // fragment in the same container.
    this.getChildFragmentManager().beginTransaction().replace(R.id.weather_fragment, weatherFragment).commit();
  }

  private static final void onSelectButtonClick(StationsMapFragment fragment, WeatherStation station, View view) {
    fragment.viewModel.onSelectStation(station);
  }

  private final void removeWeatherFragment() {
    StationWeatherFragment weatherFragment = this.getWeatherFragment();
    if (weatherFragment != null) {
      this.getChildFragmentManager().beginTransaction()
          .remove(weatherFragment)
          .commit();
    }
  }

  private final void showStations(List<WeatherStation> stations) {
    Log2.info("StationsMapFragment", "showStations: count=" + stations.size());
    Context context = this.getContext();
    Bitmap premiumStationMarkerBitmap = null;
    Bitmap stationMarkerBitmap;
    if (context == null) {
      stationMarkerBitmap = null;
    } else {
      stationMarkerBitmap = BitmapLoader.load(context, R.drawable.ic_station_marker);
    }
    // Both marker bitmaps must load before any marker is drawn. If either is missing, the list is
    // dropped.
    if (stationMarkerBitmap == null) {
      return;
    }
    Context premiumContext = this.getContext();
    if (premiumContext != null) {
      premiumStationMarkerBitmap = BitmapLoader.load(premiumContext, R.drawable.ic_station_marker_premium);
    }
    if (premiumStationMarkerBitmap == null) {
      return;
    }

    for (WeatherStation it : stations) {
      HostModelState serverState = HostApp.getInstance().getHostModel().getServerState();
      // The premium bitmap is used only when all three hold: a debug build, a premium station, and
      // a server state without the premium edition. Every other station gets the regular bitmap.
      Bitmap markerBitmap = HostModel.isDebugBuild && it.isPremium() && !serverState.isPremiumEdition() ? premiumStationMarkerBitmap : stationMarkerBitmap;
      LatLng position = new LatLng(it.getLatitude(), it.getLongitude());
      MarkerOptions options = new MarkerOptions(markerBitmap, position, 1.0F);
      MapController controller = this.mapView;
      if (controller == null) {
        continue;
      }
      Marker marker = controller.addMarkerFromBitmap(options);
      // Markers the controller fails to add are not recorded, so no click can map back to their
      // station.
      if (marker == null) {
        continue;
      }
      this.stationMarkers.put(it.getId(), marker);
      this.markerStationIds.put(marker.getId(), it.getId());
    }
  }

  private final void updateStationSelection(WeatherStation station, boolean selected) {
    Log2.info("StationsMapFragment", "onStationSelectionChange: " + station.getId() + ", selected=" + selected);
    // Selecting adds a new selected-style marker at the station. It returns early, without
    // touching the regular marker, if there is no controller or the bitmap fails to load.
    if (selected) {
      MapController controller = this.mapView;
      if (controller == null) {
        return;
      }
      LatLng position = new LatLng(station.getLatitude(), station.getLongitude());
      Context context = this.getContext();
      Bitmap selectedBitmap;
      if (context == null) {
        selectedBitmap = null;
      } else {
        selectedBitmap = BitmapLoader.load(context, R.drawable.ic_station_marker_selected);
      }
      if (selectedBitmap == null) {
        return;
      }
      MarkerOptions options = new MarkerOptions(selectedBitmap, position, 1.0F);
      this.selectedMarker = controller.addMarkerFromBitmap(options);
    } else {
      Marker marker = this.selectedMarker;
      if (marker != null) {
        marker.setVisible(false);
      }
    }

    // The regular marker is shown when the selected one is hidden, and the reverse. With
    // selected=true it gets setVisible(false).
    Marker toChange = this.stationMarkers.get(station.getId());
    if (toChange != null) {
      toChange.setVisible(!selected);
    }

  }

  private final ProgressBar getProgressBar() {
    View progress = this.rootView.findViewById(R.id.progress);
    return (ProgressBar) progress;
  }

  private final void finishWithBundle(Bundle bundle) {
    Intent data = new Intent();
    data.putExtras(bundle);
    // -1 is Activity.RESULT_OK. The view model's bundle becomes the result intent's extras.
    this.finishWithResult(-1, data);
  }

  private final void setupMap() {
    // Set first so a later onStart does not trigger another load.
    this.mapLoaded = true;
    // The start position comes from the intent extras "extra_lat" and "extra_long", with fixed
    // fallback coordinates when they are absent.
    LatLng initialPos = new LatLng(this.getIntent().getDoubleExtra("extra_lat", 40.705311),
        this.getIntent().getDoubleExtra("extra_long", -74.2581954));
    MapController controller = this.mapView;
    if (controller == null) {
      return;
    }
    // The night map style is applied only when the resource flag is true.
    if (this.getResources().getBoolean(R.bool.isNightMode)) {
      controller.loadStyle(R.raw.mapstyle_night);
    }

    controller.setOnMapClickListener(new Function1<LatLng, Unit>() {
      public final void handle(LatLng it) {
        viewModel.onMapClick();
      }

      @Override
      public Unit invoke(LatLng it) {
        this.handle(it);
        return Unit.INSTANCE;
      }
    });
    float zoom = 10.57F;
    controller.moveCamera(initialPos, zoom, false);
    LatLng markerPos = new LatLng(initialPos.getLatitude(), initialPos.getLongitude());
    int drawableId = R.drawable.ic_map_marker_blue;
    MarkerOptions options = new MarkerOptions(drawableId, markerPos, 0.9F);
    // Marks the start position with a blue marker. It is not in markerStationIds, so taps on it
    // select nothing.
    controller.addMarkerFromResource(options);
    controller.getUISettings().setZoomControlsEnabled(true);
    controller.setOnMarkerClickListener(new Function1<Marker, Boolean>() {
      public final boolean handle(Marker marker) {
        String stationId = markerStationIds.get(marker.getId());
        boolean consumed;
        // A tap is consumed (true) only for station markers. Any other marker, such as the start
        // marker, returns false.
        if (stationId != null) {
          viewModel.selectStation(stationId);
          consumed = true;
        } else {
          consumed = false;
        }

        return consumed;
      }

      @Override
      public Boolean invoke(Marker marker) {
        return this.handle(marker);
      }
    });
    // Stations are requested only once the map is ready, so showStations has a loaded map to add
    // markers to.
    this.viewModel.loadStations();
  }
}
