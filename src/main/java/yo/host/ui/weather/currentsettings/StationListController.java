/*
 * Downloads the stations near a location and turns them into rows. Callers set the listeners, call
 * load(), and read getStations() once the status turns SUCCESS or ERROR. Each load cancels the one
 * before it, and only the latest task's finish is handled. The location's current station, if it
 * is among the results, is marked selected and reported. dispose() cancels any running load and
 * drops the listeners.
 */
package yo.host.ui.weather.currentsettings;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlinx.serialization.json.JsonArray;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;
import kotlinx.serialization.json.JsonPrimitive;

import app.lib.model.weather.server.UrlConfig;
import rs.lib.mp.task.TaskEvent;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.json.JsonDownloadTask;
import rs.lib.mp.task.Task;
import yo.host.ui.landscape.organizer.model.StationLoadingStatus;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfos;
import yo.lib.mp.model.location.StationInfo;

/**
 * Loads the weather stations around the location from the weather server
 * (?request=stations&lat=..&lon=..) and keeps them as list rows; the location's own station is
 * marked selected.
 */
public class StationListController {
    private final double latitude;
    private final double longitude;
    private final String locationId;
    private Function1<? super StationLoadingStatus, Unit> statusListener;
    private Function1<? super SelectableItem, Unit> stationSelectedListener;
    private Function0<Unit> changedListener;
    private List<WeatherStation> stations;
    private JsonDownloadTask task;

    public StationListController(Bundle args) {
        // A missing latitude or longitude reads as 0.0, because Bundle returns that default.
        latitude = args.getDouble(WeatherSettingsExtras.EXTRA_LATITUDE);
        longitude = args.getDouble(WeatherSettingsExtras.EXTRA_LONGITUDE);
        locationId = args.getString(WeatherSettingsExtras.EXTRA_LOCATION_ID);
    }

    public void setStatusListener(Function1<? super StationLoadingStatus, Unit> listener) {
        statusListener = listener;
    }

    public void setStationSelectedListener(Function1<? super SelectableItem, Unit> listener) {
        stationSelectedListener = listener;
    }

    public void setChangedListener(Function0<Unit> listener) {
        changedListener = listener;
    }

    /** Null until the first load ends; empty after a failed one. */
    public List<WeatherStation> getStations() {
        return stations;
    }

    public void load() {
        // Cancels any previous load so that two requests never race to fill the list.
        if (task != null) task.cancel();
        // Locale.US keeps a dot as the decimal sign. For example, latitude 55.75 becomes
        // "55.75000".
        String url = UrlConfig.instance.getBaseUrl() + String.format(Locale.US, "?request=stations&lat=%.5f&lon=%.5f&output=json", latitude, longitude);
        JsonDownloadTask t = new JsonDownloadTask(url);
        task = t;
        // The local t is captured so onLoadFinish can tell whether this task is still the current
        // one.
        t.onFinishSignal.add((EventListener<TaskEvent>) e -> onLoadFinish(t));
        // PROGRESS is sent before the task starts, so the listener sees it even if the task ends
        // at once.
        notifyStatus(StationLoadingStatus.PROGRESS);
        t.start();
    }

    private void onLoadFinish(JsonDownloadTask t) {
        // A cancelled or replaced task is ignored. After dispose(), task is null, so a late finish
        // stops here too.
        if (t != task || t.isCancelled()) return;
        task = null;
        // A failure still leaves an empty list, not null, so getStations no longer reads as "not
        // loaded".
        if (t.getError() != null || !(t.getJson() instanceof JsonObject)) {
            stations = new ArrayList<>();
            notifyStatus(StationLoadingStatus.ERROR);
            return;
        }
        stations = parse((JsonObject) t.getJson());
        // SUCCESS is sent before the current station is marked, so the rows may redraw once more
        // for the selection.
        notifyStatus(StationLoadingStatus.SUCCESS);
        String selectedId = selectedStationId();
        for (WeatherStation station : stations) {
            // A null selected id matches nothing. Every station with the same id is marked and
            // reported.
            if (!station.getId().equals(selectedId)) continue;
            station.setSelected(true);
            if (stationSelectedListener != null) stationSelectedListener.invoke(station);
        }
    }

    private String selectedStationId() {
        if (locationId == null) return null;
        LocationInfo info = LocationInfos.get(locationId);
        StationInfo station = info != null ? info.getStationInfo() : null;
        return station != null ? station.getId() : null;
    }

    private static List<WeatherStation> parse(JsonObject json) {
        List<WeatherStation> result = new ArrayList<>();
        JsonElement array = json.get("stations");
        // A response without a "stations" array gives an empty list, yet still counts as SUCCESS.
        if (!(array instanceof JsonArray)) return result;
        for (JsonElement e : (JsonArray) array) {
            // Entries that are not objects, or that StationInfo.fromJson turns down, are skipped
            // and not treated as failures.
            if (!(e instanceof JsonObject)) continue;
            JsonObject o = (JsonObject) e;
            StationInfo info = StationInfo.fromJson(o);
            if (info == null) continue;
            WeatherStation station = new WeatherStation(info, string(o, "provider"), number(o, "lat"), number(o, "lon"),
                    (float) number(o, "distance"), "true".equals(string(o, "premium")));
            double t = number(o, "temperature");
            // The temperature is rounded to a whole degree. 21.6 becomes "22°" and -2.5 becomes
            // "-2°". A missing value leaves it unset.
            if (!Double.isNaN(t)) station.setTemperature(new TemperatureInfo(Math.round(t) + "°", 0));
            result.add(station);
        }
        return result;
    }

    private static String string(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e instanceof JsonPrimitive ? ((JsonPrimitive) e).getContent() : null;
    }

    private static double number(JsonObject o, String key) {
        String s = string(o, key);
        // Both a missing key and text that does not parse as a number give NaN.
        if (s == null) return Double.NaN;
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException ex) {
            return Double.NaN;
        }
    }

    /** Drops a station from the list (the user hid it). */
    public void remove(WeatherStation station) {
        // Listeners are told only when a station was actually removed. Before the first load,
        // nothing happens.
        if (stations == null || !stations.remove(station)) return;
        if (changedListener != null) changedListener.invoke();
    }

    private void notifyStatus(StationLoadingStatus status) {
        if (statusListener != null) statusListener.invoke(status);
    }

    public void dispose() {
        // The running task is cancelled, and task is cleared so its finish is ignored.
        if (task != null) {
            task.cancel();
            task = null;
        }
        statusListener = null;
        stationSelectedListener = null;
        changedListener = null;
    }
}
