/*
 * Holds the stations map's state across view recreation and pushes changes to the view through
 * single-slot observers, each observe call replacing the previous one. onViewCreated must run
 * first: it reads the position and creates the StationListController, whose status changes become
 * Resource values in the stations LiveData. Marker taps and map taps move the selection and toggle
 * the sheet, and onCleared disposes the controller.
 */
package yo.host.ui.weather.map;

import android.os.Bundle;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import rs.lib.mp.geo.LatLng;
import yo.host.ui.landscape.organizer.model.StationLoadingStatus;
import yo.host.ui.landscape.repository.Resource;
import yo.host.ui.weather.currentsettings.StationListController;
import yo.host.ui.weather.currentsettings.WeatherSettingsExtras;
import yo.host.ui.weather.currentsettings.WeatherStation;

/**
 * The stations map's state: the stations around the location, the one the user tapped (shown in
 * the bottom sheet) and the result, a bundle with "station_id", once the user picks one.
 */
public final class StationsMapViewModel extends ViewModel {
    public static final Companion Companion = new Companion();

    /**
     * Holds loading, error, or success with the controller's current list; only onStationsStatus
     * writes it.
     */
    private final MutableLiveData<Resource<List<WeatherStation>>> stations = new MutableLiveData<>();
    private Function1<? super LatLng, Unit> mapPositionObserver;
    private Function1<? super Boolean, Unit> sheetVisibilityObserver;
    private Function2<? super WeatherStation, ? super Boolean, Unit> stationSelectionObserver;
    private Function1<? super Boolean, Unit> errorObserver;
    private Function1<? super Bundle, Unit> resultObserver;
    private StationListController stationList;
    private WeatherStation selectedStation;
    private LatLng position;

    public LiveData<Resource<List<WeatherStation>>> getStationsLiveData() {
        return stations;
    }

    public void observeMapPosition(Function1<? super LatLng, Unit> observer) {
        mapPositionObserver = observer;
    }

    public void observeSheetVisibility(Function1<? super Boolean, Unit> observer) {
        sheetVisibilityObserver = observer;
    }

    public void observeStationSelection(Function2<? super WeatherStation, ? super Boolean, Unit> observer) {
        stationSelectionObserver = observer;
    }

    public void observeErrors(Function1<? super Boolean, Unit> observer) {
        errorObserver = observer;
    }

    public void observeResult(Function1<? super Bundle, Unit> observer) {
        resultObserver = observer;
    }

    public void onViewCreated(Bundle args) {
        // Read on every view creation, so resume moves the camera to the latest position; a
        // missing key reads as 0.0.
        position = new LatLng(args.getDouble("extra_lat"), args.getDouble("extra_long"));
        // The controller is made once per view model, so a recreated view reuses it and keeps a
        // single status listener.
        if (stationList == null) {
            stationList = new StationListController(args);
            stationList.setStatusListener(status -> {
                onStationsStatus(status);
                return Unit.INSTANCE;
            });
        }
    }

    private void onStationsStatus(StationLoadingStatus status) {
        if (status == StationLoadingStatus.PROGRESS) {
            stations.setValue(Resource.loading());
        } else if (status == StationLoadingStatus.ERROR) {
            stations.setValue(Resource.error());
            // An error also notifies the error observer, in addition to the LiveData value.
            if (errorObserver != null) errorObserver.invoke(true);
        } else {
            // Every other status counts as success and publishes whatever list the controller
            // holds at that moment.
            stations.setValue(Resource.success(stationList.getStations()));
        }
    }

    /** The screen came back: the camera returns to the location. */
    public void resume() {
        if (position != null && mapPositionObserver != null) mapPositionObserver.invoke(position);
    }

    public void loadStations() {
        // Requires onViewCreated to have run, because that is where stationList is created.
        stationList.load();
    }

    public boolean isStationDetailsShown() {
        return selectedStation != null;
    }

    public WeatherStation getSelectedStation() {
        return selectedStation;
    }

    /** A station marker was tapped: it becomes the selected one and its sheet opens. */
    public void selectStation(String id) {
        List<WeatherStation> list = stationList != null ? stationList.getStations() : null;
        if (list == null) return;
        WeatherStation station = null;
        // The loop does not stop at a match, so with duplicate ids the last one wins.
        for (WeatherStation s : list) {
            if (s.getId().equals(id)) station = s;
        }
        // An unknown id, or a tap on the station already selected, changes nothing and fires no
        // observer.
        if (station == null || station == selectedStation) return;
        // The old station is reported deselected before the new one is reported selected, so the
        // observer sees off, then on.
        if (selectedStation != null) setSelected(selectedStation, false);
        selectedStation = station;
        setSelected(station, true);
        if (sheetVisibilityObserver != null) sheetVisibilityObserver.invoke(true);
    }

    private void setSelected(WeatherStation station, boolean selected) {
        if (stationSelectionObserver != null) stationSelectionObserver.invoke(station, selected);
    }

    /** A tap on the map away from the markers closes the sheet. */
    public void onMapClick() {
        // With nothing selected the tap is ignored, so the sheet observer is not told to hide
        // again.
        if (selectedStation == null) return;
        setSelected(selectedStation, false);
        selectedStation = null;
        if (sheetVisibilityObserver != null) sheetVisibilityObserver.invoke(false);
    }

    /** The user picked the station: the screen ends with it. */
    public void onSelectStation(WeatherStation station) {
        Bundle result = new Bundle();
        result.putString("station_id", station.getId());
        // Without a result observer the bundle is dropped.
        if (resultObserver != null) resultObserver.invoke(result);
    }

    @Override
    protected void onCleared() {
        // The null check covers a view model cleared before onViewCreated ever ran.
        if (stationList != null) stationList.dispose();
    }

    public static final class Companion {
        private Companion() {
        }

        /** The map's arguments: the location's point and its id. */
        public Bundle createArguments(double latitude, double longitude, String locationId) {
            // The point is written twice: onViewCreated reads "extra_lat" and "extra_long", and
            // the WeatherSettingsExtras keys reach StationListController in the same bundle.
            Bundle b = new Bundle();
            b.putDouble("extra_lat", latitude);
            b.putDouble("extra_long", longitude);
            b.putDouble(WeatherSettingsExtras.EXTRA_LATITUDE, latitude);
            b.putDouble(WeatherSettingsExtras.EXTRA_LONGITUDE, longitude);
            b.putString(WeatherSettingsExtras.EXTRA_LOCATION_ID, locationId);
            return b;
        }
    }
}
